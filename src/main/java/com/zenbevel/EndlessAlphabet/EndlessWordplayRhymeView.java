/*
 * Builds a tappable rhyme on a RelativeLayout from a JSON description: the JSON is parsed into
 * RhymeData with its coordinates flipped and scaled to screen pixels, then a background plaque
 * image and one TextView per word or punctuation mark are added, wrapped into lines no wider than
 * maxWidth. Up to three words matching the JSON's word1..word3 spellings get the selected color
 * and preload their audio clip. Tapping one of them plays a scale bounce together with its clip
 * through the EndlessWordplaySoundPlayer singleton. The constructor parses before laying out
 * because layout reads _screenRatio and the converted positions. dismiss stops every animation,
 * removes the views and unloads the clips.
 */
package com.zenbevel.EndlessAlphabet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbevel.utils.Geometry;
import com.zenbevel.utils.UIHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EndlessWordplayRhymeView
{
    private Context _context = null;
    private RelativeLayout _relativeLayout = null;

    /**
     * Parsed rhyme settings; any field the parser does not reach because of a JSONException keeps
     * the default shown here.
     */
    private class RhymeData
    {
        private class WordData
        {
            String spelling;
            String texture;
            String phonemes;
            String audioForSpelling;
        }
        private class BGPlaqueData
        {
            int positionX = 0;
            int positionY = 0;
            String texturePath;
        }
        WordData word1 = new WordData();
        WordData word2 = new WordData();
        WordData word3 = new WordData();
        BGPlaqueData bgPlaqueData = new BGPlaqueData();
        /**
         * Stored in screen pixels, already offset by screenStart and with y flipped, not in the
         * JSON's own units.
         */
        int positionInVideoX = 0;
        int positionInVideoY = 0;
        float maxWidth = 0;
        float scale = 1.0f;
        float fontSize = 42.0f;
        String spelling;
        String voPath;
        String font;
        int wordColor;
        int selectedWordColor;
    }

    RhymeData _rhymeData = new RhymeData();

    /**
     * Field initializers run at construction, so the scale and density are read once per view and
     * not refreshed afterwards.
     */
    float _screenScale = ScreenUtils.deviceDynamicScaleMeasured;
    float _screenDensity = ScreenUtils.getDisplayMetrics().density;
    /**
     * Set to _screenScale times the rhyme's scale at the end of parsing, and used only to size the
     * plaque.
     */
    float _screenRatio = 1.0f;
    private ImageView _img = null;
    private List<Word> _words = new ArrayList<Word>();

    public EndlessWordplayRhymeView(Context context, String rhymeDataJsonString, RelativeLayout on)
    {
        _context = context;
        _relativeLayout = on;

        _parseRhymeData(rhymeDataJsonString);
        _layoutViews();
    }

    /**
     * Converts JSON positions by flipping y against 768, subtracting screenStart and multiplying
     * by _screenScale; for example positionY 700, screenStartY 20 and scale 1.5 give (68 - 20) *
     * 1.5 = 72.
     */
    private void _parseRhymeData(String rhymeDataJsonString)
    {
        // A JSONException ends parsing at the failing key, so fields read before it keep their
        // parsed values and the later ones keep their defaults.
        try
        {
            JSONObject jObject = new JSONObject(rhymeDataJsonString);
            float screenStartX = (float)jObject.getDouble("screenStartX");
            float screenStartY = (float)jObject.getDouble("screenStartY");

            JSONObject rhymeObj = jObject.getJSONObject("rhyme");
            _rhymeData.scale = (float)rhymeObj.getDouble("scale");

            JSONObject bgPlaqueObj = rhymeObj.getJSONObject("BGPlateInVideo");
            _rhymeData.bgPlaqueData.texturePath = bgPlaqueObj.getString("texturePath");
            float gx = (float)bgPlaqueObj.getDouble("positionX");
            float gy = (float)bgPlaqueObj.getDouble("positionY");
            gy = 768.0f - gy;  // flip
            _rhymeData.bgPlaqueData.positionX = Math.round((gx - screenStartX) * _screenScale);
            _rhymeData.bgPlaqueData.positionY = Math.round((gy - screenStartY) * _screenScale);

            _rhymeData.positionInVideoX = Math.round((((float)rhymeObj.getDouble("positionInVideoX")) - screenStartX) * _screenScale);
            _rhymeData.positionInVideoY = Math.round(((768.0f - (float)rhymeObj.getDouble("positionInVideoY")) - screenStartY) * _screenScale);
            _rhymeData.maxWidth = (float)rhymeObj.getDouble("maxWidth");
            _rhymeData.maxWidth = Math.round(_rhymeData.maxWidth * _screenScale);
            _rhymeData.voPath = rhymeObj.getString("voPath");
            _rhymeData.spelling = rhymeObj.getString("spelling");
            _rhymeData.font = rhymeObj.getString("font");
            _rhymeData.fontSize = (float)rhymeObj.getDouble("fontSize");
            _rhymeData.wordColor = Color.parseColor(rhymeObj.getString("wordColor"));
            _rhymeData.selectedWordColor = Color.parseColor(rhymeObj.getString("selectedWordColor"));

            // Each word gets its own try, so a missing word entry leaves only that WordData with
            // null fields; the keys are looked up on the top-level object passed in at 132, not
            // inside "rhyme".
            class WordDataPopulator
            {
                private JSONObject jObject;
                WordDataPopulator(JSONObject j)
                {
                    jObject = j;
                }
                void populateWord(RhymeData.WordData wordData, String jKey)
                {
                    try
                    {
                        JSONObject obj = jObject.getJSONObject(jKey);
                        wordData.spelling = obj.getString("spelling");
                        wordData.texture = obj.getString("texture");
                        wordData.phonemes = obj.getString("phonemes");
                        wordData.audioForSpelling = obj.getString("audioForSpelling");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            WordDataPopulator w = new WordDataPopulator(jObject);
            w.populateWord(_rhymeData.word1, "word1");
            w.populateWord(_rhymeData.word2, "word2");
            w.populateWord(_rhymeData.word3, "word3");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Runs outside the try, so it still executes after a parse failure; if "scale" was never
        // read, the ratio equals _screenScale.
        _screenRatio = _screenScale * _rhymeData.scale;
    }

    /**
     * Adds the plaque first and the words second, so the words start out above it in the layout's
     * child order.
     */
    private void _layoutViews()
    {
        _img = new ImageView(_context);
        Drawable sd = UIHandler.getInstance().getDrawableForPath(_rhymeData.bgPlaqueData.texturePath);
        _img.setPadding(0, 0, 0, 0);
        _img.setImageDrawable(sd);
        _img.setBackgroundColor(0x00ffffff);
        _img.setScaleType(ImageView.ScaleType.FIT_XY);
        _img.setAdjustViewBounds(false);
        _img.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Example: an intrinsic width of 400 at ratio 1.5 gives 600, and with density 2 the branch
        // below makes it 1200; the unscaled value is kept only on API 28.
        int w = Math.round(sd.getIntrinsicWidth()*_screenRatio);
        int h = Math.round(sd.getIntrinsicHeight()*_screenRatio);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {   // Everywhere except Android 9 the size is also scaled by the density.
            w = Math.round(sd.getIntrinsicWidth() * _screenDensity*_screenRatio);
            h = Math.round(sd.getIntrinsicHeight() * _screenDensity*_screenRatio);
        }
        int x = _rhymeData.bgPlaqueData.positionX;
        int y = _rhymeData.bgPlaqueData.positionY;
        Log.d("rhyme", "rhyme size: {" + w + ", " + h + "}");
        // Centers the plaque on its converted position and moves it down 5 pixels; for example x
        // 500 and w 600 give a left margin of 200.
        int left = (x - w / 2);
        int top = (y - h/2+5);
        params.leftMargin = left;
        params.topMargin = top;
        params.width = w;
        params.height = h;
        _img.setLayoutParams(params);
        _relativeLayout.addView(_img);

        // isPunct compares with ==, which matches because every punctuation component added at 209
        // is the same String instance taken from this array.
        class Punctuations
        {
            /**
             * Marks are tried in array order and the first match wins, so a word ending in "..."
             * matches "..." before "." is reached.
             */
            final String[] punctuations = new String[] {"!!!", "...", ",", ".", "!", "?", "-", "(", ")", ";", ":"};
            boolean isPunct(String str)
            {
                for (String p : punctuations)
                {
                    if (p == str)
                    {
                        return true;
                    }
                }
                return false;
            }
        };
        Punctuations punctuations = new Punctuations();


        // Now the spelling magic
        List<String> spellingComponents = new ArrayList<String>();
        // Splits on single spaces and strips at most one trailing mark per token, for example
        // "Hello, world!" becomes "Hello", ",", "world", "!", and "hi?!" becomes "hi?", "!".
        for (String comp : _rhymeData.spelling.split(" "))
        {
            boolean didAddPunct = false;
            for (String punct : punctuations.punctuations)
            {
                if (comp.endsWith(punct))
                {   // We assume there will be only one of these per word.
                    comp = comp.substring(0, comp.length() - punct.length());
                    spellingComponents.add(comp);
                    spellingComponents.add(punct);
                    didAddPunct = true;
                    break;
                }
            }
            if (!didAddPunct)
            {
                spellingComponents.add(comp);
            }
        }

        // The throwaway Word adds its TextView to the layout in its constructor, so it must be
        // dismissed once the space width has been measured.
        Word emptySpace = new Word(" ", null);
        int spaceWidth = emptySpace.getContentSize().width;
        emptySpace.dismiss();
        // The line box is the maximum width minus two spaces, centered on positionInVideoX; for
        // example maxWidth 600 and a space width of 10 give 580, and with positionInVideoX 400
        // lines start at x 110.
        int maxLineWidth = (int)(_rhymeData.maxWidth - spaceWidth*2);
        int startXCoordinate = (int)(_rhymeData.positionInVideoX - maxLineWidth*0.5f);

        int countOfSpellingComponents = spellingComponents.size();
        int lastSpellingComponentIndex = countOfSpellingComponents - 1;
        // Each highlighted WordData binds to at most one component: the first case-insensitive
        // match takes it and is removed from this list, so a repeated word is highlighted only
        // once.
        List<RhymeData.WordData> remainingWordDataToBind = new ArrayList<RhymeData.WordData>();
        remainingWordDataToBind.add(_rhymeData.word1);
        remainingWordDataToBind.add(_rhymeData.word2);
        remainingWordDataToBind.add(_rhymeData.word3);

        int maxX = 0;
        int maxY = 0;
        int currentLineYCoordinate = 0;
        int currentLineHeight = 0;
        int currentXCoordinate = 0;
        for (int i = 0; i < countOfSpellingComponents; ++i)
        {
            String spellingComponent = spellingComponents.get(i);
            boolean doAppendEmptySpace = true;
            // The last component always reserves a trailing space width, and any other component
            // reserves one unless the next component is punctuation.
            if (i < lastSpellingComponentIndex)
            {
                doAppendEmptySpace = !punctuations.isPunct(spellingComponents.get(i+1));
            }
            int currentEmptySpaceWidth = doAppendEmptySpace ? spaceWidth : 0; // No space before punctuation.

            RhymeData.WordData bindingWordData = null;
            for (RhymeData.WordData wo : remainingWordDataToBind)
            {
                if (spellingComponent.equalsIgnoreCase(wo.spelling))
                {
                    bindingWordData = wo;
                    break;
                }
            }
            if (bindingWordData != null)
            {
                remainingWordDataToBind.remove(bindingWordData);
            }
            Word word = new Word(spellingComponent, bindingWordData);

            int wordTotalWidth = word.getContentSize().width + currentEmptySpaceWidth;
            int tentativeEndXCoordinate = currentXCoordinate + wordTotalWidth;
            // Wraps when the word plus its space would pass the line width; the next line starts
            // 0.9 of the tallest height on the previous line lower (height 50 moves it by 45), and
            // a word wider than the line is still placed at x 0.
            if (tentativeEndXCoordinate > maxLineWidth)
            {
                currentXCoordinate = 0;
                currentLineYCoordinate += currentLineHeight*0.9f;
                currentLineHeight = 0;
            }
            // Only records the center here; layout params are applied in the second pass, once the
            // final vertical offset is known.
            word.setCenter(new Geometry.Point(word.getContentSize().width/2 + currentXCoordinate+startXCoordinate, word.getContentSize().height/2 + currentLineYCoordinate), false);
            currentXCoordinate += wordTotalWidth;
            maxX = Math.max(maxX, currentXCoordinate);
            maxY = Math.max(maxY, word.getContentSize().height + currentLineYCoordinate);
            currentLineHeight = Math.max(currentLineHeight, word.getContentSize().height);
            _words.add(word);
        }

        // Shift the words vertically so the text block sits relative to positionInVideoY.
        for (Word wordItem : _words)
        {
            // Subtracts the last line's top and its height, then adds positionInVideoY, so the
            // bottom of the last line lands on positionInVideoY and the block grows upward; with
            // lines at y 0 and 45 and a height of 50, a first-line center at 25 becomes 25 - 95 +
            // 400 = 330.
            Geometry.Point c = wordItem.getCenter();
            c.y -= currentLineYCoordinate;
            c.y -= currentLineHeight;
            c.y += _rhymeData.positionInVideoY;
            wordItem.setCenter(c, true);
        }
    }

    /**
     * Raises the plaque before the words so that the words stay drawn above it.
     */
    public void bringToFront()
    {
        if (_img != null)
        {
            _img.bringToFront();
        }
        for (Word w : _words)
        {
            w.bringToFront();
        }
    }

    /**
     * Word.stopAnimation also stops each selected word's clip, which makes the sound player unload
     * it.
     */
    public void stopAllAnimations()
    {
        for (Word w : _words)
        {
            w.stopAnimation();
        }
    }

    /**
     * The Word objects stay in _words after dismissal, but _img is cleared so that bringToFront
     * skips the plaque.
     */
    public void dismiss()
    {
        stopAllAnimations();
        for (Word w : _words)
        {
            w.dismiss();
        }
        _relativeLayout.removeView(_img);
        _img = null;
    }

    /**
     * Wraps one TextView that the constructor adds straight to the layout; a Word is selected when
     * it is bound to a WordData.
     */
    private class Word
    {
        private TextView textView = new TextView(_context);
        private RhymeData.WordData _wordData = null;
        private Geometry.Point _center = new Geometry.Point();
        /**
         * dismiss clears _wordData, so after dismissal this returns false and the audio methods do
         * nothing.
         */
        private boolean isSelected() { return _wordData != null; }
        /**
         * The text never changes after construction, so the first unconstrained measurement is
         * reused for every later size query.
         */
        private Geometry.Size _cachedContentSize = null;

        Word(String spelling, RhymeData.WordData wordData)
        {
            _wordData = wordData;
            textView.setTypeface(Typeface.createFromAsset(_context.getAssets(), "fonts/" + _rhymeData.font + "-Regular.otf"));
            // setTextSize takes sp, so dividing by density means that with default font scaling
            // the result comes out at fontSize times _screenScale pixels; 42 at scale 1.5 and
            // density 2 gives 31.5 sp, which is 63 px.
            textView.setTextSize(_rhymeData.fontSize * _screenScale / _screenDensity);
            textView.setText(spelling);
            textView.setBackgroundColor(0x00ffffff);
            textView.setPadding(0, 0, 0, 0);
            _relativeLayout.addView(textView);
            if (isSelected())
            {
                textView.setTextColor(_rhymeData.selectedWordColor);
                // Preloads the clip under its full path so the first tap does not have to load it;
                // dismiss unloads the clip under the same path.
                EndlessWordplaySoundPlayer.getInstance().load(_wordData.audioForSpelling);
                textView.setSoundEffectsEnabled(false);
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Posting runs the animation after the click dispatch has returned, not
                        // inside the listener.
                        view.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                startAnimation();
                            }
                        });
                        Log.d("rhyme", "tap on word!");
                    }
                });
            }
            else
            {
                textView.setTextColor(_rhymeData.wordColor);
            }
        }

        private void _startAudio()
        {
            if (isSelected())
            {
                EndlessWordplaySoundPlayer.getInstance().playFromBeginning(_wordData.audioForSpelling, 1.0f, false);
            }
        }

        private void _stopAudio()
        {
            if (isSelected())
            {
                EndlessWordplaySoundPlayer.getInstance().stop(_wordData.audioForSpelling);
            }
        }

        /**
         * Stops every word first, this one included, so only one bounce and one clip run at a
         * time; because stopping unloads the clip, playFromBeginning reloads it, then the text
         * scales to 1.2 over 150 ms and back over 300 ms.
         */
        public void startAnimation()
        {
            stopAllAnimations();
            _startAudio();
            Animation animation1 = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation1.setFillAfter(false);
            animation1.setDuration(150);
            animation1.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationStart(Animation arg0)
                {
                }
                public void onAnimationRepeat(Animation arg0)
                {
                }
                public void onAnimationEnd(Animation arg0)
                {
                    Animation animation2 = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation2.setFillAfter(false);
                    animation2.setDuration(300);
                    textView.startAnimation(animation2);
                }
            });
            textView.startAnimation(animation1);
        }

        /**
         * Cancels the animation and clears it from the view, so the next getAnimation returns null
         * and a second call only stops the audio.
         */
        public void stopAnimation()
        {
            _stopAudio();
            Animation a = textView.getAnimation();
            if (a != null)
            {
                a.cancel();
                textView.setAnimation(null);
            }
        }

        public void bringToFront()
        {
            textView.bringToFront();
        }

        /**
         * Stops first so the audio is released before unloading; the clip may already be gone if
         * it finished, and unload then only logs that it was skipped.
         */
        public void dismiss()
        {
            stopAnimation();
            _relativeLayout.removeView(textView);
            if (isSelected())
            {
                EndlessWordplaySoundPlayer.getInstance().unload(_wordData.audioForSpelling);
            }
            _wordData = null;
        }

        public Geometry.Size getContentSize()
        {
            if (_cachedContentSize == null)
            {
                textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED); // Unconstrained measurement.
                int width = Math.round(textView.getMeasuredWidth());
                int height = Math.round(textView.getMeasuredHeight());
                _cachedContentSize = new Geometry.Size(width, height);
            }
            return _cachedContentSize;
        }

        public Geometry.Point getCenter()
        {
            return _center;
        }

        /**
         * Stores the given Point itself, so the Point returned by getCenter is that same object;
         * the second layout pass mutates it and then sets it again with true to apply the margins.
         */
        public void setCenter(Geometry.Point p, boolean updateLayoutParams)
        {
            _center = p;
            if (updateLayoutParams)
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                Geometry.Size s = getContentSize();
                int x = p.x;
                int y = p.y;
                int left = (x - s.width/2);
                int top = (y - s.height/2);
                params.leftMargin = left;
                params.topMargin = top;
                params.width = s.width;
                params.height = s.height;
                textView.setLayoutParams(params);
            }
        }
    }

}

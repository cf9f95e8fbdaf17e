/*
 * Decides at each app start whether to ask the user for a store rating and, if so, shows a
 * three-button dialog built in code. app_launched keeps its state in the private "apprater"
 * SharedPreferences: a launch counter, the first-launch time, a next-allowed-prompt time and a
 * never-ask flag. It hands its open editor to showRateDialog, whose buttons write the next-prompt
 * time or the never-ask flag through that same editor, so later launches read the choice back.
 */
package com.zenbevel.EndlessAlphabet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {

    /* Config values */
    private final static int DAYS_UNTIL_PROMPT = 3; // Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 5; // Min number of launches
    /**
     * Used as an offset from the moment of the click, not from first launch. 90 days is
     * 7,776,000,000 ms, beyond int range, so the products start with 1000L to stay in long
     * arithmetic.
     */
    private final static int DAYS_UNTIL_PROMPT_FORUSERTHATCLICKED_RATEME = 90; // Min number of days
    private final static int DAYS_UNTIL_PROMPT_FORREMINDMELATER = 5; // Min number of days

    /**
     * Prompts only when all three checks pass: at least 5 launches, at least 3 days since the
     * first recorded launch, and the current time at or past the stored next-prompt time. Example:
     * first launch at time T, fifth launch at T plus 4 days, no button ever pressed: count 5
     * passes, 4 days passes, and the default 0 passes, so the dialog shows.
     */
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the flag is set nothing below runs, so the counter also stops growing.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch was recorded, so now becomes the baseline and is saved
        // in the same commit.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Get the date which remind-me-later was clicked
        Long date_remindMeLaterLaunch = prefs.getLong("date_remindMeLaterLaunch", 0);

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 1000L * 60 * 60 * 24)) {
                if (System.currentTimeMillis() >= date_remindMeLaterLaunch) {
                    showRateDialog(mContext, editor);
                }
            }
        }

        // When the dialog was shown, this runs right after show() returns and before any button
        // press; a button's later write goes through the same editor with its own commit.
        editor.commit();
    }

    /**
     * editor may be null; the buttons then only dismiss the dialog and record nothing, so it can
     * show again on the next qualifying launch.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate Endless Alphabet");

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText("Please help us make Endless Numbers great.");
        tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        tv.setWidth(340);
        tv.setPadding(10, 0, 10, 10);
        ll.addView(tv);
        
        TextView tv2 = new TextView(mContext);
        tv2.setText("Rate us 5 stars!");
        tv2.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        tv2.setWidth(340);
        tv2.setPadding(10, 0, 10, 30);
        ll.addView(tv2);

        Button b1 = new Button(mContext);
        b1.setText("Rate us 5 stars");
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pushes the next prompt out rather than setting the never-ask flag, so the user
                // can be asked again after 90 days.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenbevel.EndlessNumbers")));
                if (editor != null) {
                    //remind later after 90 days
                    editor.putLong("date_remindMeLaterLaunch", System.currentTimeMillis() + (1000L * 60 * 60 * 24 * DAYS_UNTIL_PROMPT_FORUSERTHATCLICKED_RATEME));
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText("Remind me later");
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The counter only grows and the first-launch time stays fixed, so the first
                // launch after the stored time prompts again.
                if (editor != null) {
                    //remind later after 5 days
                    editor.putLong("date_remindMeLaterLaunch", System.currentTimeMillis() + (1000L * 60 * 60 * 24 * DAYS_UNTIL_PROMPT_FORREMINDMELATER));
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText("Don't ask me again");
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    // app_launched returns at its first check on every later launch once this is
                    // committed.
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}

/*
 * Keeps one shared map from clip paths to the clip IDs returned by SoundPlayer and loads clips on
 * demand. A path starting with "/" is loaded from a downloaded file and any other path from the
 * app's assets, with any query string stripped for loading but kept in the map key. play and
 * playFromBeginning load a missing clip first and unload a non-looping clip when it completes.
 * stop and stopAll also unload, so the next play loads again. Each clip operation catches
 * exceptions and logs them, and isPlaying then returns false.
 */
package com.zenbevel.EndlessAlphabet;

import com.zenbevel.psdk.SoundPlayer;
import com.zenbevel.psdk.infrastructure.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EndlessWordplaySoundPlayer
{
    private static final String LOG_TAG = "EndlessWordplaySoundPlayer";

    /**
     * Created eagerly when the class is initialized; the private constructor keeps this the only
     * instance.
     */
    private static EndlessWordplaySoundPlayer instance = new EndlessWordplaySoundPlayer();
    public static EndlessWordplaySoundPlayer getInstance()
    {
        return instance;
    }

    private EndlessWordplaySoundPlayer() {}

    private static void log(String message)
    {
        Logger.write(message);
    }

    private static void log(String message, Throwable tr)
    {
        Logger.write(message, tr);
    }
    /**
     * Has an entry only for a clip that loaded successfully, keyed by the exact path the caller
     * passed, query string included.
     */
    private ConcurrentMap<String, String> pathsToClipIds = new ConcurrentHashMap<String, String>();

    /**
     * Drops everything from the first "?" onward, so "a/b.ogg?x=1" becomes "a/b.ogg"; a path
     * without "?" is returned unchanged.
     */
    private String stripQueryStringFromPath(final String path)
    {
        if (!path.contains("?"))
        {
            return path;
        }

        return path.substring(0, path.indexOf("?"));
    }

    /**
     * Does not check for an existing entry; a later successful load replaces the stored ID for
     * that path.
     */
    private void loadInternal(String path)
    {
        try
        {
            String strippedPath = stripQueryStringFromPath(path);
            log("loadSoundClip has been called from JNI for clip " + strippedPath + ".");

            String clipId;

            if (strippedPath.startsWith("/"))
            {
                log("The clip " + strippedPath + " is in one of the expansion files.");
                clipId = SoundPlayer.getInstance().loadFromDownloadedFile(strippedPath);
            }
            else
            {
                log("The clip " + strippedPath + " is bundled with the app's assets.");
                clipId = SoundPlayer.getInstance().loadFromAssets(strippedPath);
            }

            // No entry is stored on failure, so later calls treat the path as never loaded.
            if (clipId == null)
            {
                log("The clip " + strippedPath + " could not be loaded.");
                return;
            }

            log("The clip " + strippedPath + " was successfully loaded and assigned an internal ID of " + clipId + ".");
            // Keyed by the original path, not the stripped one, so callers must look it up with
            // exactly the same string.
            pathsToClipIds.put(path, clipId);
        }
        catch (Exception ex)
        {
            log("loadSoundClip threw an exception.", ex);
        }
    }

    public void load(String path)
    {
        loadInternal(path);
    }

    /**
     * The entry is removed only after SoundPlayer.unload returns, so if that throws, the path
     * stays mapped.
     */
    public void unload(String path)
    {
        try
        {
            log("unload has been called from JNI for clip " + path + ".");

            String clipId = pathsToClipIds.get(path);

            if (clipId == null)
            {
                log("Could not find any clip ID for path " + path + "; skipping unloading.");
                return;
            }

            SoundPlayer.getInstance().unload(clipId);
            pathsToClipIds.remove(path);
        }
        catch (Exception ex)
        {
            log("unload threw an exception for clip " + path, ex);
        }
    }

    public void unloadAll()
    {
        try
        {
            log("unloadAll has been called from JNI.");

            SoundPlayer.getInstance().unloadAll();
            pathsToClipIds.clear();
        }
        catch (Exception ex)
        {
            log("unloadAll threw an exception.", ex);
        }
    }

    /**
     * The second lookup checks the result of loadInternal; once a non-looping clip completes it is
     * unloaded, so the next play loads it again.
     */
    public void play(final String path, float volume, final boolean loop)
    {
        try
        {
            log("play has been called from JNI for clip " + path + ". loop:" + loop + ".");

            String clipId = pathsToClipIds.get(path);
            if (clipId == null)
            {
                loadInternal(path);
            }

            clipId = pathsToClipIds.get(path);
            if (clipId == null)
            {
                log("The clip " + path + " had no ID after being loaded; skipping playing.");
                return;
            }

            SoundPlayer.getInstance().play(clipId, volume, loop, new SoundPlayer.CompletionHandler()
            {
                public void onClipCompleted()
                {
                    if (!loop)
                    {
                        log("Automatically unloading clip " + path + " upon completion.");
                        unload(path);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            log("play threw an exception for clip " + path, ex);
        }
    }

    /**
     * Same load, lookup and auto-unload steps as play, but starts the clip through
     * SoundPlayer.playFromBeginning.
     */
    public void playFromBeginning(final String path, float volume, final boolean loop)
    {
        try
        {
            log("playFromBeginning has been called from JNI for clip " + path + ".");

            String clipId = pathsToClipIds.get(path);
            if (clipId == null)
            {
                loadInternal(path);
            }

            clipId = pathsToClipIds.get(path);
            if (clipId == null)
            {
                log("The clip " + path + " had no ID after being loaded; skipping playing.");
                return;
            }

            SoundPlayer.getInstance().playFromBeginning(clipId, volume, loop, new SoundPlayer.CompletionHandler()
            {
                public void onClipCompleted()
                {
                    if (!loop)
                    {
                        log("Automatically unloading clip " + path + " upon completion.");
                        unload(path);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            log("playFromBeginning threw an exception for clip " + path, ex);
        }
    }

    /**
     * A path with no entry, for example one auto-unloaded after finishing, reports false without
     * asking SoundPlayer.
     */
    public boolean isPlaying(String path)
    {
        try
        {
            log("isPlaying has been called from JNI for clip " + path + ".");

            String clipId = pathsToClipIds.get(path);

            if (clipId == null)
            {
                return false;
            }

            return SoundPlayer.getInstance().isPlaying(clipId);
        }
        catch (Exception ex)
        {
            log("isPlaying threw an exception for clip " + path, ex);
            return false;
        }
    }

    public void pause(String path)
    {
        try
        {
            log("pause has been called from JNI for clip " + path + ".");

            String clipId = pathsToClipIds.get(path);

            if (clipId == null)
            {
                log("Could not find any clip ID for path " + path + "; skipping pausing.");
                return;
            }

            SoundPlayer.getInstance().pause(clipId);
        }
        catch (Exception ex)
        {
            log("pause threw an exception for clip " + path, ex);
        }
    }

    public void resume(String path)
    {
        try
        {
            log("resume has been called from JNI for clip " + path + ".");

            String clipId = pathsToClipIds.get(path);

            if (clipId == null)
            {
                log("Could not find any clip ID for path " + path + "; skipping resuming.");
                return;
            }

            SoundPlayer.getInstance().resume(clipId);
        }
        catch (Exception ex)
        {
            log("resume threw an exception for clip " + path, ex);
        }
    }

    /**
     * Unloads after stopping, so any later play or playFromBeginning for this path has to load the
     * clip again.
     */
    public void stop(String path)
    {
        try
        {
            log("stop has been called from JNI for clip " + path + ".");

            String clipId = pathsToClipIds.get(path);

            if (clipId == null)
            {
                log("Could not find any clip ID for path " + path + "; skipping stopping.");
                return;
            }

            SoundPlayer.getInstance().stop(clipId);
            unload(path);
        }
        catch (Exception ex)
        {
            log("stop threw an exception for clip " + path, ex);
        }
    }

    /**
     * Follows the stop with unloadAll, which also clears every mapping.
     */
    public void stopAll()
    {
        try
        {
            log("stopAll has been called from JNI.");

            SoundPlayer.getInstance().stopAll();
            unloadAll();
        }
        catch (Exception ex)
        {
            log("stopAll threw an exception.", ex);
        }
    }
}

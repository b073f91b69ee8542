/*
 * Records one finished download in a cache file while running in the foreground. The map
 * registered under the file name is used if there is one; otherwise a new map is filled from the
 * file, and a missing file starts an empty cache. The key's path is set, the item is marked cached
 * and DOWNLOADED, and the whole map is saved back. One local broadcast carrying the request's
 * extras reports saved, cancelled or error.
 */
package com.dravelia.lagu.nissasabyan;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one:
 * the map registered under that name, else the one in the file, else a new
 * one, is updated and saved.
 */
public class AudioCacheUpdater extends CancelableIntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.dravelia.lagu.nissasabyan.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "com.dravelia.lagu.nissasabyan.AudioCacheUpdater.action.CANCEL";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dravelia.lagu.nissasabyan.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dravelia.lagu.nissasabyan.extra.KEY";
    private static final String EXTRA_PATH = "com.dravelia.lagu.nissasabyan.extra.PATH";
    private static final String BROADCAST_SAVED = "com.dravelia.lagu.nissasabyan.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.dravelia.lagu.nissasabyan.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dravelia.lagu.nissasabyan.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", ACTION_CANCEL);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        startInForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = BROADCAST_ERROR;

        // Any other action, or none, skips the work and broadcasts ERROR.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            Cancelable cancelable = newCancelable();

            try
            {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);

                if (map == null)
                {
                    // A map made here has no item or delete listener, so the DOWNLOADED state
                    // change tells no one.
                    map = new AudioCacheMap(null);

                    try
                    {
                        // A cancel during the load leaves a partial map that is still updated;
                        // save then sees the cancel and writes nothing, so the result is
                        // CANCELLED.
                        map.load(this, filename, cancelable);
                    }
                    catch (FileNotFoundException fnf)
                    {
                        // A new cache file.
                    }
                }

                // The path and cached flag are set before the state, so a listener told of
                // DOWNLOADED on a registered map already finds the file.
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setCached(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                // Only the path and cached flag reach the file; the DOWNLOADED state lives only in
                // memory.
                map.save(this, filename, cancelable);

                result = cancelable.isCancelled() ?
                    BROADCAST_CANCELLED : BROADCAST_SAVED;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        broadcast(intent, result);
    }
}

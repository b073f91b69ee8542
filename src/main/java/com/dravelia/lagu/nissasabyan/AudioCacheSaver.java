/*
 * Runs as a foreground IntentService that writes the cache map registered under the requested file
 * name to that app-private file, then sends exactly one local broadcast: saved, cancelled or
 * error. A CANCEL handled by the base class cancels the running save, but the save checks for it
 * only before it starts writing. The broadcast carries the request's extras, so a receiver can
 * tell which file it was for.
 */
package com.dravelia.lagu.nissasabyan;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves an {@link AudioCacheMap} registered with the
 * {@link AudioCacheService} to its file.
 */
public class AudioCacheSaver extends CancelableIntentService
{
    private static final String ACTION_CANCEL = "com.dravelia.lagu.nissasabyan.AudioCacheSaver.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.dravelia.lagu.nissasabyan.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.dravelia.lagu.nissasabyan.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.dravelia.lagu.nissasabyan.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dravelia.lagu.nissasabyan.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver", ACTION_CANCEL);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The notification is shown once per service instance, on create, before the first request
        // is handled.
        startInForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name or the write throws, so every
        // request gets one broadcast.
        String result = BROADCAST_ERROR;

        if (map != null)
        {
            Cancelable cancelable = newCancelable();

            try
            {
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

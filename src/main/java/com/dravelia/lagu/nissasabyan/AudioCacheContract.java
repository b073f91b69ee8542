/*
 * Declares what a bound client may do with the audio cache, keyed by audio URL: read an item's
 * presence, file, flags and state, change its state, cached flag or progress, and ask for a file
 * to be downloaded or deleted, with a listener told of state changes.
 */
package com.dravelia.lagu.nissasabyan;

import android.app.PendingIntent;

/**
 * What a client bound to the {@link AudioCacheService} can do with the
 * audio cache. Keys are the URLs of the audio.
 */
public interface AudioCacheContract
{
    /**
     * Told of each change of an item's state.
     */
    interface Listener
    {
        void onStateChanged(String key, CacheItem.State state);
    }

    boolean contains(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    CacheItem getItem(String key);

    void setState(String key, CacheItem.State state);

    void setCached(String key, boolean cached);

    void setProgress(String key, int progress);

    boolean downloadFile(String key);

    boolean delete(String key);

    boolean download(
        String key,
        boolean overwrite,
        boolean autoplay,
        PendingIntent onDownloadedIntent
    );
}

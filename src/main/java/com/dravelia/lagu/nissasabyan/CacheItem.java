/*
 * One cache entry's mutable fields, written by AudioCacheMap under its monitor; a new item has an
 * empty path, is not cached, is READY and has progress 0.
 */
package com.dravelia.lagu.nissasabyan;

/**
 * One item of the audio cache: the file of a URL, whether it is cached, its
 * state and its download progress.
 */
public final class CacheItem
{
    public enum State
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String path = "";
    boolean cached;
    State state = State.READY;
    int progress;

    /**
     * Returns a new item for a key that the cache lacks.
     */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}

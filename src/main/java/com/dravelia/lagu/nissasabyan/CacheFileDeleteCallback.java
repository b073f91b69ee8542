package com.dravelia.lagu.nissasabyan;

final class CacheFileDeleteCallback implements FileDeleter.Callback
{
    final AudioCacheService service;
    final String path;

    CacheFileDeleteCallback(
        AudioCacheService service,
        String path
    )
    {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean ok)
    {
        // The result of deleting a merged cache file is ignored.
    }
}

/*
 * Reports a failed cache-file deletion as an error broadcast through the owning AudioCacheService,
 * using the path as both the key and the message argument; success is silent.
 */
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
        if (!ok)
            service.broadcastErrorMessage(
                    path,
                    service.getString(R.string.unable_to_delete_file, path)
                );
    }
}

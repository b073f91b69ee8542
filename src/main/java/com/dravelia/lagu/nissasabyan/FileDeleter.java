/*
 * Deletes each given path on an AsyncTask background thread and hands the callback, on the main
 * thread, true only if every delete succeeded.
 */
package com.dravelia.lagu.nissasabyan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and calls back on it with the result.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    interface Callback
    {
        void onResult(boolean ok);
    }

    private final Callback callback;

    FileDeleter(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean ok = true;

        // &= keeps going after a failure, so every path is still tried; one deleted and one
        // missing file give false.
        for (String path : paths)
            ok &= new File(path).delete();

        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok)
    {
        callback.onResult(ok);
    }
}

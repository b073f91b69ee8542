/*
 * Downloads one URL into a file on the IntentService worker thread, reporting through local
 * broadcasts that carry the request's extras. An existing file is reported as downloaded at once
 * unless overwrite is set. Otherwise it sends DOWNLOADING, checks the HTTP status and content
 * type, and streams the body with throttled PROGRESS broadcasts. It ends with DOWNLOADED,
 * CANCELLED, or ERROR with a message, and a cancelled or failed download deletes the file. A
 * CANCEL sent to the service stops the copy between reads.
 */
package com.dravelia.lagu.nissasabyan;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads a URL over HTTP into a file, and reports its progress and result
 * by local broadcasts.
 */
public class FileDownloader extends CancelableIntentService
{
    private static final String ACTION_CANCEL = "com.dravelia.lagu.nissasabyan.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.dravelia.lagu.nissasabyan.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dravelia.lagu.nissasabyan.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dravelia.lagu.nissasabyan.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.dravelia.lagu.nissasabyan.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dravelia.lagu.nissasabyan.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.dravelia.lagu.nissasabyan.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dravelia.lagu.nissasabyan.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.dravelia.lagu.nissasabyan.extra.ERROR_MESSAGE";
    private static final String BROADCAST_DOWNLOADING = "com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.ERROR";

    /** Least time between two progress broadcasts. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader()
    {
        super("FileDownloader", ACTION_CANCEL);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The request must carry TO_PATH; a null path makes the File constructor throw
        // NullPointerException before any broadcast.
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));

        // No network use and no DOWNLOADING broadcast in this case; the caller still gets
        // DOWNLOADED.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false))
        {
            broadcast(intent, BROADCAST_DOWNLOADED);
            return;
        }

        // The token exists before DOWNLOADING goes out, so any CANCEL from then on is seen by the
        // copy loop.
        Cancelable cancelable = newCancelable();
        HttpURLConnection connection = null;

        broadcast(intent, BROADCAST_DOWNLOADING);

        try
        {
            // openConnection only prepares the request; getResponseCode below sends it.
            connection = (HttpURLConnection)new URL(
                    intent.getStringExtra(EXTRA_FROM_URI)
                ).openConnection();

            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Any status outside 200 to 299, such as 404 or 304, becomes an IOException and so an
            // ERROR broadcast with a message like HTTP 404 Not Found.
            int code = connection.getResponseCode();

            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            String type = connection.getContentType();
            ArrayList<String> refused =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            // Only the media type is compared: text/html; charset=UTF-8 becomes text/html before
            // the lookup, so the refused list must hold lower-case bare types.
            if (type != null && refused != null && refused.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type);

            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES, so
            // receivers must allow an unknown total.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always broadcast progress, and after that at
            // most one broadcast goes out every 500 ms.
            long lastProgressTime = 0;

            // FileOutputStream creates or truncates the file; both streams are closed before the
            // cancel check below deletes the file.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];

                // Cancel is checked before each read, so a cancel that arrives during a blocking
                // read takes effect once that read returns and its bytes are written; read returns
                // -1 at the end of the body.
                for (int n; !cancelable.isCancelled() && (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                    done += n;

                    long now = System.currentTimeMillis();

                    // Chunks arriving 0, 200, 600 and 900 ms after the first broadcast give
                    // progress at 0 and 600 only.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgressTime = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }

            if (cancelable.isCancelled())
            {
                file.delete();
                broadcast(intent, BROADCAST_CANCELLED);
            }
            else
            {
                // A final PROGRESS with the full count goes out before DOWNLOADED, since the
                // throttle may have skipped the last chunks.
                broadcastProgress(intent, done, total);
                broadcast(intent, BROADCAST_DOWNLOADED);
            }
        }
        catch (IOException e)
        {
            // Runs for any failure, even one before the output was opened, so with overwrite set
            // an existing file at the path is deleted too.
            file.delete();

            broadcaster.sendBroadcast(
                    result(intent, BROADCAST_ERROR)
                        .putExtra(EXTRA_ERROR_MESSAGE, e.getMessage())
                );
        }
        finally
        {
            // Releases the connection on every path, including cancel and error.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long done, long total)
    {
        // done and total travel as long extras alongside the request's extras.
        broadcaster.sendBroadcast(
                result(request, BROADCAST_PROGRESS)
                    .putExtra(EXTRA_PROGRESS_BYTES, done)
                    .putExtra(EXTRA_TOTAL_BYTES, total)
            );
    }
}

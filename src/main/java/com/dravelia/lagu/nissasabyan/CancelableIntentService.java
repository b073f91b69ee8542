/*
 * Base for the cache's IntentServices. It creates the local broadcaster on create and gives each
 * request a fresh cancel token. Its CANCEL action is acted on at once on the main thread, not
 * queued behind the running request, and onDestroy also cancels the latest token. A subclass calls
 * newCancelable when a request starts and broadcast when it ends; every result copies the
 * request's extras.
 */
package com.dravelia.lagu.nissasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache whose request its CANCEL action
 * cancels, as {@link AudioCacheLoader}'s does, and which reports by local
 * broadcasts that carry the request's extras.
 */
abstract class CancelableIntentService extends IntentService
{
    private final String cancelAction;
    /**
     * Only the most recent request's token; volatile because it is set on the worker thread and
     * cancelled from the main thread.
     */
    private volatile Cancelable cancelable;
    /**
     * Null until onCreate, so results can be sent only once the service is created.
     */
    LocalBroadcastManager broadcaster;

    CancelableIntentService(String name, String cancelAction)
    {
        super(name);

        this.cancelAction = cancelAction;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Shows the notification that a service started with
     * startForegroundService needs, on the audio cache's channel.
     */
    final void startInForeground()
    {
        startForeground(
                R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build()
            );
    }

    /**
     * Returns the token of a new request, which CANCEL and onDestroy cancel.
     */
    final Cancelable newCancelable()
    {
        cancelable = new CancelToken();

        return cancelable;
    }

    /**
     * Returns a result broadcast of the request, with the request's extras.
     */
    final Intent result(Intent request, String action)
    {
        Intent intent = new Intent(action);

        // Receivers' filters must list CATEGORY_DEFAULT, since every category on the intent has to
        // be matched.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copying all extras lets a receiver match a result to its request by file name, key or
        // URL.
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());

        return intent;
    }

    final void broadcast(Intent request, String action)
    {
        broadcaster.sendBroadcast(result(request, action));
    }

    @Override
    public void onDestroy()
    {
        // Cancels only the latest token; an earlier request has already finished, since
        // IntentService runs one at a time.
        if (cancelable != null)
            cancelable.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && cancelAction.equals(intent.getAction()))
        {
            // Handled here on the main thread, as the running request holds
            // the worker thread. The CANCEL itself is not queued.
            if (cancelable != null)
                cancelable.cancel();

            // stopSelf ends the service even with requests still queued; IntentService's onDestroy
            // quits its looper, so those are dropped.
            stopSelf();

            // START_NOT_STICKY keeps the system from restarting the service for this command.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

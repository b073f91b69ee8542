/*
 * Keeps an in-memory map of cached audio items for one named cache file and hands the real work to
 * other services. It starts FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, then turns their local broadcasts into its own AudioCache broadcasts. The
 * four receivers exist only between onCreate and onDestroy, so replies arriving outside that
 * window are not seen. savingFileName and loadingFileName stop the same file from being saved or
 * loaded twice at once. activeDownloads and pendingUrls keep the service in the foreground until
 * every download ends, and the final one triggers a save when lastChangeTime is newer than
 * lastSaveTime. Maps are shared through a static registry keyed by file name.
 */
package com.dravelia.lagu.nissasabyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache manager service responsible for downloading audio files,
 * storing them in the cache directory, saving and maintaining the
 * cache map and providing access to the cache items.
 */
public class AudioCacheService extends Service implements AudioCacheContract
{
    /**
     * Name of the cache file whose map is current. FileDownloaderReceiver compares a download's
     * AUDIO_CACHE_FILENAME tag with it to decide whether a result belongs to this map.
     * saveIfChanged() saves to it, and SAVE_CACHE and LOAD_CACHE fall back to it when no name is
     * given.
     */
    String currentFileName = "";
    /**
     * Name of the file AudioCacheSaver is writing right now, or empty. startSaver() drops a
     * request for the same name while it is set. The saver receiver clears it on SAVED, CANCELLED
     * or ERROR for that name, and onCreate and onDestroy reset it.
     */
    private String savingFileName;
    /**
     * Name of the file AudioCacheLoader is reading right now, or empty. loadCache() uses it to
     * drop a duplicate request, and the loader receiver clears it once a non-merge load ends for
     * that name.
     */
    private String loadingFileName;
    private String queuedLoadFileName = "";
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by download() that have not yet reported an end. Each terminal
     * broadcast handler decrements it and clamps it at zero. Reaching zero saves the cache if it
     * changed and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last item state change, load or merge. The cache counts as
     * dirty while this is later than lastSaveTime, for example a change at 1300 after a save at
     * 1200.
     */
    private long lastChangeTime;
    /**
     * Set when AudioCacheSaver reports SAVED, not when the save starts.
     */
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Obtained in onCreate. Every broadcast sent or received here goes through it, so only
     * receivers in this process take part.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    // Cache maps registered by file name, shared within the process.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives results of deletions performed by the map itself. It sends DELETED on success, or
     * ERROR carrying a message with the path. It is passed to every map this service makes
     * current, so the callback follows the current map.
     */
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener()
            {
                @Override
                public final void onResult(String key, String path, boolean ok)
                {
                    if (ok)
                        broadcastDeleted(key, path);
                    else
                        broadcastErrorMessage(
                                key,
                                getString(R.string.unable_to_delete_file, path)
                            );
                }
            };

    /**
     * Replaced in onCreate if it is null or AudioCacheMap.EMPTY, and set to null in onDestroy.
     * That is why every contract method checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Called by the current map on every item state change.
     */
    private AudioCacheContract.Listener itemListener =
        new AudioCacheContract.Listener()
        {
            @Override
            public final void onStateChanged(String key, CacheItem.State state)
            {
                // Stamping the time here marks the cache dirty, so the next saveIfChanged() writes
                // the new state.
                lastChangeTime = System.currentTimeMillis();

                Intent intent = new Intent();

                intent.setAction("com.dravelia.lagu.nissasabyan.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The state is sent by its enum name, and the item key goes in FILE.
                intent.putExtra("com.dravelia.lagu.nissasabyan.extra.STATUS", state.name());
                intent.putExtra("com.dravelia.lagu.nissasabyan.extra.FILE", key);

                localBroadcastManager.sendBroadcast(intent);

                // Forwarding to a bound client comes after the broadcast. Nothing happens here
                // when no listener is set.
                if (listener != null)
                    listener.onStateChanged(key, state);
            }
        };

    /**
     * Returns true if the filename has been flagged as not found.
     */
    static boolean isNotFound(Context context, String filename)
    {
        // filename must be non-null. An empty name always gives false without touching
        // preferences.
        int filenameLen = filename.length();

        if (filenameLen > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE
            );

            if (prefs != null)
                return prefs.getBoolean("notfound_" + filename, false);
        }

        return false;
    }

    /**
     * Flags the specified filename as "not found" in the shared preferences
     * used by the cache service.
     */
    private static void markNotFound(Context context, String filename)
    {
        // Null or empty names are ignored. apply() writes asynchronously, so isNotFound() in this
        // process sees the flag at once while the disk write completes later.
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE
            );

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns whether the cache state has changed since the
     * last time it was saved.
     *
     * @return True if the cache state has changed, false otherwise.
     */
    private boolean isChanged()
    {
        // A save that finished after the last change leaves this false. With no change since the
        // service was created, both values stay 0 and this is also false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the cache to the current file if it has been changed.
     */
    private void saveIfChanged()
    {
        // Called when the last active download ends and again in onDestroy. With an empty
        // currentFileName, startSaver() does nothing.
        if (isChanged())
        {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the cache in the specified file.
     *
     * @param filename The filename to save to.
     */
    final void saveCache(String filename)
    {
        // Saves unconditionally, unlike saveIfChanged(). SAVE_CACHE ends here after its
        // ONLY_IF_CHANGED check.
        startSaver(filename, cacheMap);
    }

    /**
     * Starts the {@link AudioCacheSaver} service that saves the cache
     * as a persistent map in the local file system.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        // Needs a non-empty name and a map. A request for the file already being saved is dropped
        // until its result arrives; a request for a different file replaces savingFileName.
        if (filename != null && filename.length() > 0 && map != null)
        {
            if (!filename.equals(savingFileName))
            {
                // The intent carries only the file name, so the map itself is published in the
                // static registry under that name before the saver starts.
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Make sure the cache map is registered
                registerCacheMap(filename, map);

                intent.putExtra(
                        "com.dravelia.lagu.nissasabyan.extra.FILENAME",
                        filename
                    );

                // Set before the saver starts, so a repeat call in the meantime hits the equals
                // check above.
                savingFileName = filename;

                // Started as a foreground service, which on Android O and later is allowed from
                // the background only if that service then calls startForeground.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Loads the cache from a persistent cache file in the local file system.
     */
    final void loadCache(String filename)
    {
        // Same duplicate guard as startSaver(), keyed on loadingFileName. The loader is started
        // with plain startService.
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra(
                        "com.dravelia.lagu.nissasabyan.extra.FILENAME",
                        filename
                    );

                loadingFileName = filename;

                startService(intent);

                // Clears a matching queued request so the saver receiver does not start this load
                // a second time.
                if (filename.equals(queuedLoadFileName))
                    queuedLoadFileName = "";
            }
        }
    }

    // -------------------------------------------------------------------
    // Shared cache maps
    // -------------------------------------------------------------------

    /**
     * Registers a cache map object for later retrieval by name. Passing
     * a null map removes the registration.
     */
    static public void registerCacheMap(String name, AudioCacheMap map)
    {
        // Empty or null names are ignored. The registry is created on first use, and because it is
        // static it outlives any one service instance.
        if (name != null && name.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (map != null)
                cacheMaps.put(name, map);
            else
                cacheMaps.remove(name);
        }
    }

    /**
     * Returns a cache map with the specified name if registered,
     * null otherwise.
     */
    static public AudioCacheMap getCacheMap(String name)
    {
        // Returns null for an empty name, an unknown name, or before anything has been registered.
        if (name != null && name.length() > 0 && cacheMaps != null)
            return cacheMaps.get(name);

        return null;
    }

    /**
     * Makes filename the current cache file. With nothing registered under that name, it starts a
     * fresh empty map, registers it and asks the loader to fill it; items of the previous map are
     * no longer visible here. With a registered map, that map is adopted with this service's
     * listeners. When deleteCache is true and it differs from the current map, the current items
     * are merged into it first. The loader receiver calls this with true after the current file
     * has loaded.
     */
    final void setCurrentFile(String filename, boolean deleteCache)
    {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null)
        {
            // The constructor attaches mapListener; itemListener has to be set separately.
            cacheMap = new AudioCacheMap(mapListener);

            // Without this, state changes in the new map would not be broadcast or mark the cache
            // dirty.
            cacheMap.itemListener = itemListener;

            // Make sure to register this cache map
            registerCacheMap(filename, cacheMap);

            loadCache(filename);
        }
        else
        {
            // A map found in the registry may have been made elsewhere, so both listeners are
            // attached again.
            map.mapListener = mapListener;
            map.itemListener = itemListener;

            // Merge the previous cache map into the new one.
            if (deleteCache && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);

            cacheMap = map;
        }

        // Set last, so that getCacheMap() and the merge above still treat the old map as the
        // previous one.
        currentFileName = filename;
    }

    /**
     * Returns the file name part of the specified path.
     */
    private static String getFileName(String path)
    {
        // A null path yields "".
        if (path == null)
            return "";

        // '/' is searched first, and '\\' only when there is no '/'. For example, "/a/b/song.mp3"
        // gives "song.mp3", "C:\\x\\y.mp3" gives "y.mp3", "song.mp3" is returned as is, and "dir/"
        // gives "".
        int index = path.lastIndexOf('/');

        if (index < 0)
            index = path.lastIndexOf('\\');

        if (index >= 0)
            path = path.substring(index + 1);

        return path;
    }

    /**
     * Receiver class for the cache item loader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles the four loader outcomes. The MERGE_AND_DELETE extra marks a load of some other
         * cache file whose contents are to be folded into the current map. Without it, the load is
         * of a file meant to become current.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dravelia.lagu.nissasabyan.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    // Merge branch. Loading the current file itself is never treated as a merge.
                    if (intent.getBooleanExtra(
                            "com.dravelia.lagu.nissasabyan.extra.MERGE_AND_DELETE",
                            false
                        ))
                    {
                        boolean ok = false;

                        if (filename.length() > 0 &&
                            !filename.equals(currentFileName))
                        {
                            // The other file's map is taken from the registry. The current items
                            // are merged into it, it becomes current, and it is registered under
                            // the current file name, so the current name now refers to the
                            // combined map.
                            AudioCacheMap map = getCacheMap(filename);

                            if (map != null)
                            {
                                map.mapListener = mapListener;
                                map.itemListener = itemListener;

                                if (map != cacheMap &&
                                        cacheMap != null)
                                    map.mergeFrom(cacheMap);

                                cacheMap = map;

                                registerCacheMap(
                                        currentFileName,
                                        cacheMap
                                    );

                                // The merged file lives in the app's private files directory under
                                // its plain name.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();

                                // Delete the merged cache file
                                if (cacheFile.exists())
                                {
                                    // A failed delete is reported by CacheFileDeleteCallback as an
                                    // ERROR broadcast keyed by the path. A successful one is
                                    // silent.
                                    FileDeleter fd = new FileDeleter(
                                            new CacheFileDeleteCallback(
                                                    AudioCacheService.this,
                                                    path
                                                )
                                        );

                                    fd.execute(path);
                                }

                                // Flagged even if the file was already gone, so isNotFound()
                                // reports true for this name afterwards.
                                markNotFound(
                                        AudioCacheService.this,
                                        filename
                                    );

                                // The merged file's name no longer maps to anything, and only the
                                // current name refers to the combined map.
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);

                                ok = true;
                            }
                        }

                        // Only a successful merge marks the cache dirty and broadcasts LOADED with
                        // the merged file's name. A missing registered map ends silently.
                        if (ok)
                        {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName))
                    {
                        // Adopts whatever map is now registered under the current name, merging
                        // the previous current map into it if they differ. A load for a file that
                        // is no longer current is ignored here.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedLoadFileName))
                            queuedLoadFileName = "";

                        // Marks the cache dirty, so the next saveIfChanged() writes the loaded
                        // contents back.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared last, so a later loadCache() of the same name is accepted again.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dravelia.lagu.nissasabyan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FILENAME");

                // Results for any load other than the in-flight one are ignored.
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            }
            else if ("com.dravelia.lagu.nissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FILENAME");

                // A missing merge source is only flagged as not found and produces no broadcast.
                // For the in-flight current load, a generic error without a key is broadcast.
                if (intent.getBooleanExtra(
                        "com.dravelia.lagu.nissasabyan.extra.MERGE_AND_DELETE",
                        false
                    ))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.dravelia.lagu.nissasabyan.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FILENAME");

                // Errors during a merge load are ignored. Only the in-flight current load reports
                // one.
                if (!intent.getBooleanExtra(
                        "com.dravelia.lagu.nissasabyan.extra.MERGE_AND_DELETE",
                        false
                    ))
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver class for the cache map saver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * All three saver outcomes are honoured only for the file named in savingFileName. Each
         * one clears that name and then starts any queued load, so a load queued behind a save
         * runs once the save ends in any way.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dravelia.lagu.nissasabyan.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName))
                {
                    // Stamping the save time makes isChanged() false until the next state change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();

                    // The saver's result is re-sent under this service's own SAVED action.
                    savedIntent.setAction("com.dravelia.lagu.nissasabyan.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dravelia.lagu.nissasabyan.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    // Start a queued load, if any.
                    if (queuedLoadFileName != null &&
                            queuedLoadFileName.length() > 0)
                    {
                        loadCache(queuedLoadFileName);

                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("com.dravelia.lagu.nissasabyan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Start a queued load, if any.
                    if (queuedLoadFileName != null &&
                            queuedLoadFileName.length() > 0)
                    {
                        loadCache(queuedLoadFileName);

                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("com.dravelia.lagu.nissasabyan.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    // Start a queued load, if any.
                    if (queuedLoadFileName != null &&
                            queuedLoadFileName.length() > 0)
                    {
                        loadCache(queuedLoadFileName);

                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Built once and reused, so every startForeground and notify call shares the same ongoing,
     * quiet notification. The channel id matches the channel that onCreate creates on Android O
     * and later. setOnlyAlertOnce keeps progress updates from alerting again. Callers change the
     * text and progress on this shared builder, so values carry over between builds: download()
     * resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(),
                            "audio_cache"
                        )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // -----------------------------------------------------------------------
    // Implementation of the AudioCacheContract
    // -----------------------------------------------------------------------

    private AudioCacheContract.Listener listener;
    /**
     * Keys with a download in flight. Set back to null whenever it becomes empty, which is why
     * every reader checks for null.
     */
    private Set<String> pendingUrls;

    final boolean isPending(String key)
    {
        // False for a null key or when nothing is pending.
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    private void addPending(String key)
    {
        // Created on first use. An ArraySet suits the small number of concurrent downloads and
        // ignores duplicate keys.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();

         pendingUrls.add(key);
    }

    public final boolean contains(String key)
    {
        // All contract queries fall back to neutral values when cacheMap is null, as after
        // onDestroy: false here, "" for the path and CacheItem.empty() for the item. The setters
        // below then do nothing.
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    public final boolean isCached(String key)
    {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final String getFilePath(String key)
    {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final CacheItem getItem(String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);

        return CacheItem.empty();
    }

    public final void setState(String key, CacheItem.State state)
    {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    public final void setCached(String key, boolean cached)
    {
        if (cacheMap != null)
            cacheMap.setCached(key, cached);
    }

    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final boolean downloadFile(String key)
    {
        // A plain download: a cached copy that exists on disk is reused, there is no autoplay, and
        // no intent is sent when it finishes.
        return download(key, false, false, null);
    }

    /**
     * Returns true whenever the key is cached in the current map, even if no path is recorded or
     * the file is already gone. Returns false for an empty key, an uncached key or no map. When
     * the file exists, it is deleted asynchronously and the item is changed only if that succeeds.
     */
    public final boolean delete(String key)
    {
        if (cacheMap != null &&
                key != null && key.length() > 0 &&
                    cacheMap.isCached(key))
        {
            final String path = cacheMap.getFilePath(key);

            if (path != null && path.length() > 0)
            {
                File file = new File(path);

                if (file.exists())
                {
                    FileDeleter fd = new FileDeleter(
                            new FileDeleter.Callback()
                            {
                                @Override
                                public final void onResult(boolean ok)
                                {
                                    if (ok)
                                    {
                                        // The item stays in the map, uncached and READY, so it can
                                        // be downloaded again.
                                        cacheMap.setCached(key, false);
                                        cacheMap.setState(
                                            key,
                                            CacheItem.State.READY
                                        );

                                        broadcastDeleted(key, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(
                                            key,
                                            getString(
                                                R.string.unable_to_delete_file,
                                                path
                                            )
                                        );
                                    }
                                }
                            }
                        );

                    fd.execute(path);

                    return true;
                }
                else
                {
                    // A missing file is treated as already deleted. The item is reset
                    // synchronously, and no DELETED broadcast is sent.
                    cacheMap.setCached(key, false);
                    cacheMap.setState(key, CacheItem.State.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists and
     * overwrite is false, or when a new download was started. Returns false with no map, an empty
     * key or no network. The intent is sent only when the download ends.
     */
    public final boolean download(
        String key,
        boolean overwrite,
        boolean autoplay,
        PendingIntent onDownloadedIntent
    )
    {
        // Skip this one if the URL is already pending
        if (isPending(key))
            return true;

        if (cacheMap != null &&
                key != null && key.length() > 0)
        {
            // An item that is marked cached but whose file is missing falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.isCached(key))
            {
                String path = cacheMap.getFilePath(key);
                File file = new File(path);

                if (file.exists())
                {
                    // The state change still runs through itemListener, so observers see
                    // STATUS_CHANGE followed by ALREADY_IN_CACHE.
                    cacheMap.setState(key, CacheItem.State.READY);

                    Intent intent = new Intent();

                    intent.setAction("com.dravelia.lagu.nissasabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dravelia.lagu.nissasabyan.extra.FROM_URI", key);
                    intent.putExtra("com.dravelia.lagu.nissasabyan.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            // Offline requests return false without touching the item's state.
            if (NetworkUtil.isOnline())
            {
                cacheMap.setState(key, CacheItem.State.QUEUED);

                File dir = new File(cacheMap.getDirectory());

                // The result is not checked; an existing directory is fine.
                dir.mkdirs();

                // Assign a new file path for the download.
                String path = cacheMap.createPath(key);

                cacheMap.setPath(key, path);

                Intent intent = new Intent(
                    this,
                    FileDownloader.class
                );

                intent.putExtra(
                    "com.dravelia.lagu.nissasabyan.extra.FROM_URI",
                    key
                );

                intent.putExtra(
                    "com.dravelia.lagu.nissasabyan.extra.TO_PATH",
                    cacheMap.getFilePath(key)
                );

                intent.putExtra(
                    "com.dravelia.lagu.nissasabyan.extra.ACCEPT_HEADER",
                    "audio/*"
                );

                intent.putExtra("com.dravelia.lagu.nissasabyan.extra.AUTOPLAY", autoplay);

                // Tags the download with the cache file that was current when it started.
                // FileDownloaderReceiver uses it to send results for another file to
                // AudioCacheUpdater.
                intent.putExtra("com.dravelia.lagu.nissasabyan.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.dravelia.lagu.nissasabyan.extra.TIMESTAMP", System.currentTimeMillis());

                if (onDownloadedIntent != null)
                {
                    intent.putExtra(
                        "com.dravelia.lagu.nissasabyan.extra.AUTOPLAY_INTENT",
                        onDownloadedIntent
                    );
                }

                // The overwrite parameter only decides whether a cached copy ends the call early.
                // The downloader always gets false.
                intent.putExtra("com.dravelia.lagu.nissasabyan.extra.OVERWRITE", false);

                ArrayList<String> types = new ArrayList<>();

                // Make sure we will not accept text/html
                types.add("text/html");

                intent.putStringArrayListExtra(
                        "com.dravelia.lagu.nissasabyan.extra.UNACCEPTABLE_MIME_TYPES",
                        types
                    );

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Counted before startForeground. Every terminal broadcast path that sees the key
                // as current or pending takes it back off.
                ++activeDownloads;

                // Reusing one notification id means each new download replaces the notification
                // rather than adding one.
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                // Marked pending only after the downloader has been started, so a repeat call for
                // this key returns at the top.
                addPending(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Broadcast that loading or saving of the specified cache file
     * has been cancelled.
     */
    final void broadcastCancelled(String filename)
    {
        // Used for both load and save cancellations, told apart only by the file name.
        Intent intent = new Intent();

        intent.setAction("com.dravelia.lagu.nissasabyan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravelia.lagu.nissasabyan.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that an error has occurred.
     */
    final void broadcastError()
    {
        // A generic error with an empty FILE and no ERROR_MESSAGE extra.
        Intent intent = new Intent();

        intent.setAction("com.dravelia.lagu.nissasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravelia.lagu.nissasabyan.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that an error message has been generated.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        // Same ERROR action as broadcastError(), but with a message and the key of the failing
        // item.
        Intent intent = new Intent();

        intent.setAction("com.dravelia.lagu.nissasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravelia.lagu.nissasabyan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dravelia.lagu.nissasabyan.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the cache file with the specified name has been
     * loaded.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();

        intent.setAction("com.dravelia.lagu.nissasabyan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravelia.lagu.nissasabyan.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a file has been downloaded to the local storage.
     */
    final void broadcastDownloaded(String key, String path)
    {
        // Sent for downloads recorded in this map and for those completed through
        // AudioCacheUpdater.
        Intent intent = new Intent();

        intent.setAction("com.dravelia.lagu.nissasabyan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravelia.lagu.nissasabyan.extra.FROM_URI", key);
        intent.putExtra("com.dravelia.lagu.nissasabyan.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the cached file of the specified key has been deleted.
     */
    final void broadcastDeleted(String key, String path)
    {
        // Sent after a cached file is removed from disk, whether the map or delete() did it.
        Intent intent = new Intent();

        intent.setAction("com.dravelia.lagu.nissasabyan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravelia.lagu.nissasabyan.extra.FROM_URI", key);
        intent.putExtra("com.dravelia.lagu.nissasabyan.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast receiver class used for monitoring the download progress.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * A result counts as current when the download was tagged with the current cache file.
         * Each handler below acts only when the result is current or the key already exists in the
         * current map. The checks are separate ifs, but an action matches at most one.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.AUDIO_CACHE_FILENAME");
            boolean current = filename != null &&
                    filename.equals(currentFileName);

            // Marks the key pending, so download() ignores repeat requests while the transfer
            // runs.
            if ("com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FROM_URI");

                // Mark the item as downloading in the cache
                if (key != null &&
                    key.length() > 0 &&
                        (current || cacheMap.contains(key)))
                {
                    String path = intent.getStringExtra(
                        "com.dravelia.lagu.nissasabyan.extra.TO_PATH"
                    );

                    cacheMap.setState(key, CacheItem.State.DOWNLOADING);

                    addPending(key);

                    Intent downloadingIntent = new Intent();

                    downloadingIntent.setAction("com.dravelia.lagu.nissasabyan.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dravelia.lagu.nissasabyan.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.dravelia.lagu.nissasabyan.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // When current, or when the key is in the current map, the current map records the
            // result. When the tag names another cache file, it is also handed to
            // AudioCacheUpdater. A key in the current map with a foreign tag takes both paths.
            if ("com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FROM_URI");

                // Mark the item as downloaded in the cache
                if (key != null && key.length() > 0)
                {
                    if (current || cacheMap.contains(key))
                    {
                        String path = intent.getStringExtra(
                            "com.dravelia.lagu.nissasabyan.extra.TO_PATH"
                        );

                        // Mark item as cached
                        cacheMap.setCached(key, true);
                        cacheMap.setState(key, CacheItem.State.DOWNLOADED);

                        // Autoplay runs only if the request asked for it and supplied a
                        // PendingIntent. A cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(
                            "com.dravelia.lagu.nissasabyan.extra.AUTOPLAY",
                            false
                        ))
                        {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                    "com.dravelia.lagu.nissasabyan.extra.AUTOPLAY_INTENT"
                                );

                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce)
                                {
                                }
                            }
                        }

                        // Decided before the key leaves pendingUrls, because isPending() is false
                        // after removal.
                        boolean decrement = current || isPending(key);

                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(key, path);

                        // Once the last download ends, the cache is saved if it changed and the
                        // foreground notification is removed.
                        if (decrement)
                        {
                            --activeDownloads;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so AudioCacheUpdater is started
                    // to record it there. Its SAVED, CANCELLED or ERROR reply comes back through
                    // AudioCacheUpdaterReceiver.
                    if (!current)
                    {
                        String path = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.TO_PATH");

                        if (filename == null || filename.isEmpty() ||
                            key == null || key.isEmpty() ||
                            path == null || path.isEmpty())
                        {
                            // Skip this download as it does not have all the
                            //  required information.
                            return;
                        }

                        Intent si = new Intent(
                            "com.dravelia.lagu.nissasabyan.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class
                        );

                        // All original extras are copied, including any autoplay request, before
                        // the filename, key and path are set explicitly.
                        if (intent != null)
                            si.putExtras(intent.getExtras());

                        si.putExtra(
                            "com.dravelia.lagu.nissasabyan.extra.AUDIO_CACHE_FILENAME",
                            filename
                        );

                        si.putExtra("com.dravelia.lagu.nissasabyan.extra.KEY", key);
                        si.putExtra("com.dravelia.lagu.nissasabyan.extra.PATH", path);

                        ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                si
                            );
                    }
                }
            }

            // Progress only updates the shared notification in place, reusing the id given to
            // startForeground. For example, 5,000 of 10,000 bytes shows a half-full bar with the
            // target file's name as text.
            if ("com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FROM_URI");

                // Show the download progress in the notification
                if (key != null && key.length() > 0)
                {
                    if (current || cacheMap.contains(key))
                    {
                        long progress = intent.getLongExtra(
                                "com.dravelia.lagu.nissasabyan.extra.PROGRESS_BYTES",
                                0L
                            );

                        long total = intent.getLongExtra(
                                "com.dravelia.lagu.nissasabyan.extra.TOTAL_BYTES",
                                0L
                            );

                        String path = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.TO_PATH");
                        String name = path != null ? getFileName(path) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification
                            );
                    }
                }
            }

            // The item is marked CANCELLED. For a current or pending download, the active count is
            // reduced exactly as on completion.
            if ("com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FROM_URI");

                // Mark the item as cancelled in the cache
                if (key != null && key.length() > 0)
                {
                    if (current || cacheMap.contains(key))
                    {
                        cacheMap.setState(key, CacheItem.State.CANCELLED);

                        if (current || isPending(key))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(key);

                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // The item is marked ERROR. A non-empty ERROR_MESSAGE is passed on with the key;
            // otherwise a generic error with no key is sent.
            if ("com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FROM_URI");

                // Mark the item as having an error in the cache
                if (key != null && key.length() > 0)
                {
                    if (current || cacheMap.contains(key))
                    {
                        cacheMap.setState(key, CacheItem.State.ERROR);

                        String message = intent.getStringExtra(
                                "com.dravelia.lagu.nissasabyan.extra.ERROR_MESSAGE"
                            );

                        if (message == null || message.length() <= 0)
                        {
                            broadcastError();
                        }
                        else
                        {
                            Intent errorIntent = new Intent();

                            errorIntent.setAction("com.dravelia.lagu.nissasabyan.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dravelia.lagu.nissasabyan.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.dravelia.lagu.nissasabyan.extra.FILE", key);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        }

                        // Same bookkeeping as the CANCELLED case: the key is removed from pending,
                        // the count is reduced, and the last download saves and leaves the
                        // foreground.
                        if (current || isPending(key))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(key);

                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheUpdater replies for downloads that belonged to another cache file.
         * SAVED sends DOWNLOADED in every case, but only a key that is still pending reduces
         * activeDownloads. CANCELLED and ERROR only do the pending bookkeeping and broadcast
         * nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dravelia.lagu.nissasabyan.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.PATH");

                    // Autoplay is triggered here, after the other file has recorded the download,
                    // using the PendingIntent copied into the updater's extras.
                    if (intent.getBooleanExtra(
                        "com.dravelia.lagu.nissasabyan.extra.AUTOPLAY",
                        false
                    ))
                    {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra(
                                "com.dravelia.lagu.nissasabyan.extra.AUTOPLAY_INTENT"
                            );

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce)
                            {
                            }
                        }
                    }

                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.dravelia.lagu.nissasabyan.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.KEY");

                if (key != null &&
                    key.length() > 0 &&
                    isPending(key))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);

                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.dravelia.lagu.nissasabyan.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.KEY");

                if (key != null &&
                    key.length() > 0 &&
                    isPending(key))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);

                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Implementation of the Service interface
    // -----------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        // Each receiver is registered only if its field is null, which guards against registering
        // twice. The current map gets its item listener before any broadcast can arrive.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager)getSystemService(
                    Context.NOTIFICATION_SERVICE
                );

        // Notification channels exist only on Android O and later. The channel is silent, has no
        // badge and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create a notification channel for the download notification
            // of this service.
            NotificationChannel notificationChannel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                );

            notificationChannel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET
            );

            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // EMPTY is treated like null, so a fresh writable map always replaces it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);

        // Make sure to set the item listener so that changes in item state
        // are broadcasted to anyone interested.
        cacheMap.itemListener = itemListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dravelia.lagu.nissasabyan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.dravelia.lagu.nissasabyan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dravelia.lagu.nissasabyan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dravelia.lagu.nissasabyan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcastManager.registerReceiver(saverReceiver, filter);

            // Starts with no save in flight, so the first startSaver() call is never dropped.
            savingFileName = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.dravelia.lagu.nissasabyan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dravelia.lagu.nissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dravelia.lagu.nissasabyan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dravelia.lagu.nissasabyan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcastManager.registerReceiver(loaderReceiver, filter);

            // Starts with no load in flight, so the first loadCache() call is never dropped.
            loadingFileName = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.dravelia.lagu.nissasabyan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dravelia.lagu.nissasabyan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dravelia.lagu.nissasabyan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no broadcast touches the service while it is being
        // torn down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // Started after the saver receiver is gone, so this instance never hears the SAVED reply.
        saveIfChanged();

        // The map may stay in the static registry after this service is gone. Detaching the
        // listeners stops it calling back into a destroyed instance.
        if (cacheMap != null)
        {
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Both the intent and its action must be non-null. With START_NOT_STICKY, the system does
        // not restart the service with a null intent.
        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service itself.
        if (action.equals("com.dravelia.lagu.nissasabyan.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.dravelia.lagu.nissasabyan.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FILENAME");

            // An empty name falls back to the current cache file. If both are empty, saveCache()
            // does nothing.
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.dravelia.lagu.nissasabyan.extra.ONLY_IF_CHANGED",
                    false
                );

            // With ONLY_IF_CHANGED set, an unchanged cache is not written.
            if (!onlyIfChanged || isChanged())
                saveCache(filename);
        }
        else if (action.equals("com.dravelia.lagu.nissasabyan.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FILENAME");

            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;

            loadCache(filename);
        }
        else if (action.equals("com.dravelia.lagu.nissasabyan.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.dravelia.lagu.nissasabyan.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dravelia.lagu.nissasabyan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dravelia.lagu.nissasabyan.extra.AUTOPLAY", false);

            PendingIntent onDoneIntent =
                intent.getParcelableExtra("com.dravelia.lagu.nissasabyan.extra.AUTOPLAY_INTENT");

            // The boolean result is discarded; callers learn the outcome only from the broadcasts.
            download(key, overwrite, autoplay, onDoneIntent);
        }
        else if (action.equals("com.dravelia.lagu.nissasabyan.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.dravelia.lagu.nissasabyan.extra.FROM_URI");

            // Like DOWNLOAD, the result is discarded, and success or failure arrives as a
            // broadcast.
            delete(key);
        }

        // Don't restart the service if it gets killed
        return Service.START_NOT_STICKY;
    }

    /**
     * Clients call the contract methods directly through ServiceBinder.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Return our custom service binder to communicate with the contract.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Ask for onRebind() when clients bind again
        return true;
    }

    /**
     * Only defers to the base class; no cache state is saved here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Only defers to the base class; the cache maps are kept.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
}

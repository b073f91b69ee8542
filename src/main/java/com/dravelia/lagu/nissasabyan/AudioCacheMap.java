/*
 * Keeps the in-memory audio cache as a map from audio URL to CacheItem, guarded by the map's own
 * monitor, and saves only each item's path and cached flag to an app-private file, so state and
 * progress start fresh after every load. Readers never get null: an absent key yields a new
 * default item, while setters create and store the item on first use. createPath picks a file name
 * in the cache folder that no item and no file already uses. mergeFrom folds in another map and
 * deletes the other's file where both cache one key in different files.
 */
package com.dravelia.lagu.nissasabyan;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The audio cache: an item for each key (the URL of the audio), saved to and
 * loaded from a private file of the app.
 */
final class AudioCacheMap
{
    /**
     * Told of the result of deleting a cached file.
     */
    interface DeleteListener
    {
        void onResult(String key, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen by the threads that change state or finish
     * deletes; either may be null, which silences it.
     */
    volatile AudioCacheContract.Listener itemListener;
    volatile DeleteListener mapListener;

    /**
     * Guarded by this; every access holds the monitor, including those through the private item
     * helper, whose callers all hold it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener mapListener)
    {
        this.mapListener = mapListener;
    }

    synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key)
    {
        // An absent key reads as a default item, so this returns false rather than throwing.
        return getItem(key).cached;
    }

    synchronized String getFilePath(String key)
    {
        return getItem(key).path;
    }

    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);

        // The default item is new on each call and is not stored, so changing it leaves the map
        // untouched.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Sets the state of the item and tells the item listener.
     */
    void setState(String key, CacheItem.State state)
    {
        // Only the write is locked; the listener runs outside the monitor, so a listener that
        // calls back into this map or blocks does not hold it.
        synchronized (this)
        {
            item(key).state = state;
        }

        // Read once into a local so a listener cleared by another thread between the null check
        // and the call is not dereferenced.
        AudioCacheContract.Listener listener = itemListener;

        if (listener != null)
            listener.onStateChanged(key, state);
    }

    synchronized void setCached(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    synchronized void setPath(String key, String path)
    {
        item(key).path = path;
    }

    /**
     * Returns the item of the key, created when absent.
     */
    private CacheItem item(String key)
    {
        // Callers must hold the monitor, since this may write to the HashMap.
        CacheItem item = items.get(key);

        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    /**
     * Returns the folder for downloaded audio, in the app's cache directory,
     * which Android gives the process as java.io.tmpdir.
     */
    String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Returns a new path in the folder, named after the last segment of the
     * URL, that no item and no existing file has.
     */
    synchronized String createPath(String key)
    {
        // A key ending in /a/song.mp3 gives song.mp3; a key with no path gives null and falls back
        // to the name audio.
        String name = Uri.parse(key).getLastPathSegment();

        if (name == null || name.isEmpty())
            name = "audio";

        // Every item's path is collected, including paths chosen for downloads whose file does not
        // exist yet, so a name already given to another key is skipped.
        Set<String> paths = new HashSet<>();

        for (CacheItem item : items.values())
            paths.add(item.path);

        File file = new File(getDirectory(), name);

        // Tries name, then 1-name, 2-name and so on until neither an item nor a file on disk uses
        // it; with song.mp3 held by an item and 1-song.mp3 on disk, this returns the folder path
        // plus 2-song.mp3.
        for (int i = 1; paths.contains(file.getPath()) || file.exists(); i++)
            file = new File(getDirectory(), i + "-" + name);

        return file.getPath();
    }

    /**
     * Reads the items of the app's private file until cancelled. A missing
     * file throws FileNotFoundException.
     */
    void load(Context context, String filename, Cancelable cancelable)
        throws IOException
    {
        // The file holds an int count, then per item a UTF key, a UTF path and a boolean cached
        // flag, the layout that save writes.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename))))
        {
            // A zero or negative count reads nothing; a cancel stops between items and keeps those
            // already read, and a file shorter than its count throws EOFException from the stream.
            for (int count = in.readInt();
                    count > 0 && !cancelable.isCancelled(); count--)
            {
                String key = in.readUTF();
                CacheItem item = new CacheItem();

                item.path = in.readUTF();
                item.cached = in.readBoolean();

                // Each put takes the monitor on its own, so readers are not blocked for the whole
                // file read; a loaded item replaces any item already held under the same key.
                synchronized (this)
                {
                    items.put(key, item);
                }
            }
        }
    }

    /**
     * Writes the items to the app's private file, unless cancelled.
     */
    synchronized void save(Context context, String filename, Cancelable cancelable)
        throws IOException
    {
        // A cancel seen here leaves the file as it was; once writing starts it always runs to the
        // end.
        if (cancelable.isCancelled())
            return;

        // MODE_PRIVATE replaces the whole file, and the monitor is held throughout, so the count
        // written matches the entries that follow.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            out.writeInt(items.size());

            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().cached);
            }
        }
    }

    /**
     * Takes the items that this map lacks from the other. Where both have a
     * key cached in different files, this keeps its own and deletes the
     * other's file, telling the map listener.
     */
    void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> theirs;

        // A copy is taken under the other map's monitor, then each entry is handled under this
        // map's monitor, so the two monitors are never held at once.
        synchronized (other)
        {
            theirs = new HashMap<>(other.items);
        }

        for (Map.Entry<String, CacheItem> entry : theirs.entrySet())
        {
            final String key = entry.getKey();
            final CacheItem their = entry.getValue();
            CacheItem mine;

            synchronized (this)
            {
                mine = items.get(key);

                // Their item object itself is stored, not a copy, so both maps share it
                // afterwards.
                if (mine == null)
                    items.put(key, their);
            }

            // Only when both cache the key in different files: this map's file is kept and theirs
            // is deleted off the main thread; equal paths delete nothing, since that file is this
            // map's own.
            if (mine != null && mine.cached && their.cached &&
                    !mine.path.equals(their.path))
            {
                new FileDeleter(
                        new FileDeleter.Callback()
                        {
                            @Override
                            public final void onResult(boolean ok)
                            {
                                // Read when the delete finishes, so the listener current at that
                                // moment is told.
                                DeleteListener listener = mapListener;

                                if (listener != null)
                                    listener.onResult(key, their.path, ok);
                            }
                        }
                    ).execute(their.path);
            }
        }
    }
}

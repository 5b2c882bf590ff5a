/*
 * Keeps one CacheItem per audio URL in an access-ordered LinkedHashMap. Every lookup through get
 * moves an item to the most recent end, and every insertion past maxSize evicts the least recently
 * used item and deletes its file. Setters create items on demand and report state changes to
 * stateListener, while readers treat an unknown URL as an empty item. save and load write and read
 * the same record layout in recency order, so a round trip keeps both the items and their order.
 */
package com.taldadex.haruskahakumati;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps audio URLs to their CacheItem, holding at most maxSize items. Past that the least recently
 * used item is dropped and its file deleted. The methods are synchronized because the saver and the
 * updater use a map on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fileName, String filePath, boolean success);
    }

    /**
     * With maxSize 0 every insertion is evicted at once. Setters on EMPTY leave it empty and only
     * change a detached item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every state set, so the owner can stamp and broadcast the change.
     */
    AudioCacheApi.StateListener stateListener;
    /**
     * Told only when an evicted item's file was found and a delete was attempted; success is false
     * if the file stayed.
     */
    DeleteListener deleteListener;
    private final int maxSize;
    /**
     * The third argument true orders entries by access instead of insertion. get, put and putAll
     * all move an entry to the end, so the head is the least recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after every insertion, so at most one entry goes per put.
            // With maxSize 3, putting a fourth URL drops the head and leaves 3.
            if (size() <= maxSize) {
                return false;
            }
            String path = eldest.getValue().path;
            File file = new File(path);
            // An item with no path, or whose file is already gone, is dropped without a delete or
            // a listener call.
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), path, success);
                }
            }
            // The entry leaves the map even when the delete failed.
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * A setter on an unknown URL creates its item.
     */
    private CacheItem item(String url) {
        // get also marks the URL as the most recently used.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            // A new item starts READY with no path and not downloaded, and this put may evict the
            // least recently used entry.
            items.put(url, item);
        }
        return item;
    }

    /**
     * An unknown URL reads as an empty item: READY, no path, not cached.
     */
    private CacheItem find(String url) {
        CacheItem item = items.get(url);
        // A fresh empty item is built on each miss. It never enters the map, so changing it
        // changes nothing.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The other map's items are put into this one, replacing those of the same URL.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map and then other, so other cannot change while its entries are copied.
        synchronized (other) {
            // The same CacheItem objects end up in both maps, so changing an item through either
            // map changes it in both. Each copied entry also counts toward this map's maxSize and
            // can evict.
            items.putAll(other.items);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized void setProgressAndState(String url, int progress, CacheItem.State state) {
        item(url).progress = progress;
        // The state is set last, so the listener called from setState already sees the new
        // progress.
        setState(url, state);
    }

    public synchronized void setState(String url, CacheItem.State state) {
        item(url).state = state;
        // The listener runs inside this map's lock, on the caller's thread.
        if (stateListener != null) {
            stateListener.onStateChanged(url, state);
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    public synchronized CacheItem getItem(String url) {
        // Unlike the readers below, this returns null for an unknown URL and hands out the live
        // item itself.
        return items.get(url);
    }

    public synchronized boolean hasItem(String url) {
        // containsKey does not touch the access order, so checking a URL leaves its place in the
        // eviction order.
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        return find(url).downloaded;
    }

    public synchronized CacheItem.State getState(String url) {
        return find(url).state;
    }

    public synchronized String getPath(String url) {
        return find(url).path;
    }

    /**
     * The path of a file still being downloaded, or "" once it is cached.
     */
    public synchronized String getTempPath(String url) {
        CacheItem item = find(url);
        // An unknown URL gives the path of CacheItem.empty(), as an uncached item does.
        return item.downloaded ? "" : item.path;
    }

    /**
     * Downloaded audio is kept in the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.taldadex.haruskahakumati/files/audio").getPath();
    }

    /**
     * One file per URL: the hash of the URL keeps two URLs with the same last segment apart.
     */
    public String createPath(String url) {
        // Keeps the text after the last slash and turns every character other than a letter,
        // digit, underscore, dot or hyphen into an underscore: "song 1.mp3" becomes "song_1.mp3".
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        // The hex hash goes in front, so the same URL always maps to the same file name.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /**
     * Writes every item, least recently used first, to the app-private file fileName.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name, and try-with-resources closes the
        // stream even if a write fails.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // The count comes first so load knows how many records follow.
            out.writeInt(items.size());
            // Iteration follows access order, least recently used first.
            for (CacheItem item : items.values()) {
                out.writeUTF(item.url);
                out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
            }
        }
    }

    /**
     * Reads the items save wrote. A missing file throws FileNotFoundException.
     */
    synchronized void load(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A count of zero or less reads no records. A file shorter than its count ends in an
            // EOFException, an IOException, with the records read so far already in the map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                // valueOf throws IllegalArgumentException for a name the enum does not have.
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
                // Putting records in saved order rebuilds the recency order. A file with more
                // items than maxSize evicts its oldest items here and deletes their files.
                items.put(item.url, item);
            }
        }
    }
}

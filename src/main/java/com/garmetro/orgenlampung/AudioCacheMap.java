package com.garmetro.orgenlampung;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached tracks of one cache file, keyed by uri, kept in least-recently-used order up to a
 * capacity. The service's main thread and the worker services share these maps, so every member
 * is synchronized.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Capacity 0: any item put in is evicted at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Set by AudioCacheService.onCreate; the map has no Context of its own.
    static Context appContext;

    // Written at the start of every cache file, so a file of another kind is refused.
    private static final int FILE_MAGIC = 0x41434D31;

    CacheOperations.CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order: get and put move an entry to the end, so the eldest is the least recently
        // used. containsKey does not reorder, but getStatus, isStored and getItem do.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with capacity 2: putting a third uri evicts whichever of the other two
                // was used longest ago.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                evict(eldest.getValue());
                return true;
            }
        };
    }

    // An evicted item takes its file with it, so the cache folder does not outgrow the map.
    private void evict(CacheItem item) {
        // An item never given a file has nothing to delete.
        if (item.fileName.length() <= 0) {
            return;
        }
        File file = new File(getDirectory(), item.fileName);
        if (!file.exists()) {
            return;
        }
        boolean deleted = file.delete();
        // The listener hears failed deletions too; deleted is false then.
        if (this.deleteListener != null) {
            this.deleteListener.onFileDeleted(item.uri, file.getAbsolutePath(), deleted);
        }
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            this.items.put(uri, item);
        }
        return item;
    }

    private void changeStatus(CacheItem item, CacheItem.CacheState state) {
        // Setting the same state again is not a change, so listeners hear each change once.
        if (item.state == state) {
            return;
        }
        item.state = state;
        // Callers hold the map's lock, so the listener runs while it is held.
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(item.uri, state);
        }
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> list = new ArrayList<CacheItem>(this.items.size());
        for (CacheItem item : this.items.values()) {
            // Copies, so this map never shares items with the other one after a merge.
            list.add(item.copy());
        }
        return list;
    }

    /**
     * Adds the other map's items to this one. Where both hold a uri, this map's item stays unless
     * only the other one is stored.
     */
    public void merge(AudioCacheMap other) {
        // Copied first, so the two maps are never locked at once.
        List<CacheItem> others = other.copyItems();
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem mine = this.items.get(item.uri);
                // Example: mine is complete with no file name and the other is complete with one,
                // so the other replaces mine. Any new uri is added, and a put may evict.
                if (mine == null || (!isStored(mine) && isStored(item))) {
                    this.items.put(item.uri, item);
                }
            }
        }
    }

    // Only a known item takes a size; a size alone is no reason to add a track.
    public synchronized void setSize(String uri, int size) {
        // Uses get, so a known item also becomes the most recently used.
        CacheItem item = this.items.get(uri);
        if (item != null) {
            item.size = size;
        }
    }

    public synchronized void setSizeAndStatus(String uri, int size, CacheItem.CacheState state) {
        // Unlike setSize, an unknown uri is added here.
        CacheItem item = getOrCreate(uri);
        item.size = size;
        changeStatus(item, state);
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState state) {
        changeStatus(getOrCreate(uri), state);
    }

    public synchronized void setComplete(String uri, boolean complete) {
        getOrCreate(uri).cached = complete;
    }

    public synchronized void setFileName(String uri, String fileName) {
        // A null name is stored as "", so this setter never leaves fileName null.
        getOrCreate(uri).fileName = fileName != null ? fileName : "";
    }

    private static boolean isStored(CacheItem item) {
        // Stored needs both the complete flag and a file name; a complete item without a file is
        // not stored.
        return item.cached && item.fileName.length() > 0;
    }

    public synchronized boolean isStored(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null && isStored(item);
    }

    public synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = this.items.get(uri);
        // An unknown uri reports NONE, never null.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    // A copy, so callers cannot change the map through it.
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        // An unknown uri gives CacheItem.empty(), never null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The path of a uri's file, or of a bare file name in the cache directory (the screens pass
     * CacheItem.fileName); "" when there is none.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.length() <= 0) {
            return "";
        }
        String fileName = keyOrFileName;
        CacheItem item = this.items.get(keyOrFileName);
        if (item != null) {
            fileName = item.fileName;
        } else if (keyOrFileName.indexOf('/') >= 0) {
            // An unknown uri, not a file name.
            return "";
        }
        if (fileName.length() <= 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    // Where to play a track from: its stored file, else the uri itself.
    public synchronized String getItemUrl(String uri) {
        if (isStored(uri)) {
            return getFilePath(uri);
        }
        return uri;
    }

    public String getDirectory() {
        // appContext must be set before this is called; the path is built afresh on each call.
        return new File(appContext.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A name for a new download of the uri: the last part of its path, made safe, with a number
     * in front when the folder or another track already has that name.
     */
    public synchronized String generateFileName(String uri) {
        String base = uri;
        int end = base.indexOf('?');
        if (end >= 0) {
            base = base.substring(0, end);
        }
        base = base.substring(base.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A name that is empty or starts with a dot gets a prefix: "" becomes "audio" and ".mp3"
        // becomes "audio.mp3".
        if (base.length() <= 0 || base.startsWith(".")) {
            base = "audio" + base;
        }
        String directory = getDirectory();
        String fileName = base;
        int number = 1;
        // When the name is taken, "1_My_Song.mp3", then "2_My_Song.mp3" and so on are tried. A
        // file on disk blocks a name even if it belongs to this same uri.
        while (new File(directory, fileName).exists() || isFileNameUsed(fileName, uri)) {
            fileName = number + "_" + base;
            number++;
        }
        return fileName;
    }

    private boolean isFileNameUsed(String fileName, String uri) {
        for (CacheItem item : this.items.values()) {
            // The uri's own item does not count as another user of the name.
            if (fileName.equals(item.fileName) && !uri.equals(item.uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads items saved by save() into this map, without telling the listeners. Throws
     * FileNotFoundException when the file is absent.
     */
    synchronized void load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A file without the leading FILE_MAGIC is refused before any item is read.
            if (in.readInt() != FILE_MAGIC) {
                throw new IOException("Not an audio cache file: " + file.getName());
            }
            // The count save() wrote comes first; exactly that many records follow.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.size = in.readInt();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                // Items go in in saved order, which is least to most recent, so recency survives
                // the round trip. A uri already here is replaced, and past capacity the eldest are
                // evicted.
                this.items.put(item.uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache state in " + file.getName(), e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the items to a temporary file that then replaces the file, so a reader never sees a
     * half-written cache and two writers do not mix their output.
     */
    synchronized void save(File file) throws IOException {
        // The temporary file sits in the same folder, so the rename stays within one file system.
        File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            try {
                out.writeInt(FILE_MAGIC);
                out.writeInt(this.items.size());
                for (CacheItem item : this.items.values()) {
                    out.writeUTF(item.uri);
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.cached);
                    out.writeInt(item.size);
                    out.writeUTF(item.state.name());
                }
            } finally {
                out.close();
            }
            // renameTo reports failure by returning false, not by throwing.
            if (!tmp.renameTo(file)) {
                throw new IOException("Unable to write " + file.getName());
            }
        } finally {
            // After a successful rename the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            tmp.delete();
        }
    }
}

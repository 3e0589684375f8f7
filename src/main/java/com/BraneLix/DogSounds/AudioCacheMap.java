package com.BraneLix.DogSounds;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Downloaded audio, keyed by download URI, least recently used first. Safe to use from several
 * threads; the listeners are called outside the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0: any entry that is not retained is dropped as soon as it is made.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * Access order (third argument true): get and put move an entry to the end, so iteration runs
     * least recently used first, which trim relies on. containsKey does not count as use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Downloaded and kept: a retained entry with a path. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An empty path counts as not downloaded; entries start with "" rather than null, so
        // length() is safe.
        return item != null && item.retained && item.path.length() > 0;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so callers never change an entry outside the lock. An unknown key gives a NONE
        // item with an empty path, never null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        // An unknown key has path "", which gives an empty name.
        return new File(getPath(key)).getName();
    }

    /** The app's own folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    /**
     * A path in the cache directory named from the key's last path segment, with a number added
     * when a file of that name exists.
     */
    public String generateFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a leading dot in the base: ".mp3" has no extension and its second copy is
        // ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        File file = new File(directory, name);
        // Numbering starts at 1: bark.mp3, bark-1.mp3, bark-2.mp3. Only existing files are
        // checked, so two calls before either file is created return the same path.
        for (int i = 1; file.exists(); ++i) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getPath();
    }

    public void setPath(String key, String path) {
        update(key, item -> item.path = path);
    }

    public void setRetained(String key, boolean retained) {
        update(key, item -> item.retained = retained);
    }

    public void setProgress(String key, int progress) {
        setProgressAndStatus(key, progress, null);
    }

    public void setStatus(String key, CacheItem.Status status) {
        setProgressAndStatus(key, -1, status);
    }

    /** A progress below 0 or a null status leaves that value as it is. */
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        boolean changed = false;
        Map<String, String> evicted;
        synchronized (this) {
            // A missing entry is made here, so even a progress update can add an entry and evict
            // another.
            CacheItem item = obtain(key);
            if (progress >= 0) {
                item.progress = progress;
            }
            // Listeners hear real changes only; setting the same status twice fires once.
            if (status != null && item.status != status) {
                item.status = status;
                changed = true;
            }
            evicted = trim();
        }
        // The volatile field is read once into a local. The call runs outside the lock, so a
        // listener may call back into the map.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
        // Evicted files are deleted after the lock is released.
        reportDeleted(evicted);
    }

    /** Other's entries go into this map, replacing the same keys. */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock alone and the two locks are never held together, so
        // two maps merging into each other cannot deadlock. The maps share no CacheItem
        // afterwards.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), entry.getValue().copy());
            }
        }
        Map<String, String> evicted;
        synchronized (this) {
            // putAll counts as access: merged entries become the most recently used, in other's
            // order.
            items.putAll(entries);
            evicted = trim();
        }
        reportDeleted(evicted);
    }

    /** Writes the map to an app-private file. */
    public synchronized void write(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Format: entry count, then per entry key, status name, progress, path, retained. read
            // must follow the same order. writeUTF throws for strings over 65535 encoded bytes.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeUTF(item.path);
                out.writeBoolean(item.retained);
            }
        }
    }

    /** Adds the entries of an app-private file; a missing file throws FileNotFoundException. */
    public synchronized void read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            // Entries are added to those already there. read does not trim, so a file with more
            // entries than capacity is kept whole until the next change.
            for (int n = in.readInt(); n > 0; --n) {
                CacheItem item = obtain(in.readUTF());
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.path = in.readUTF();
                item.retained = in.readBoolean();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** Changes the key's entry, which is made when missing, then keeps the map within capacity. */
    private void update(String key, Consumer<CacheItem> change) {
        Map<String, String> evicted;
        synchronized (this) {
            // obtain makes the entry, so setting a path or retained flag on an unknown key adds
            // it.
            change.accept(obtain(key));
            evicted = trim();
        }
        reportDeleted(evicted);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Drops least recently used entries that are not retained while the map is past capacity. */
    private Map<String, String> trim() {
        Map<String, String> evicted = new LinkedHashMap<>();
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Stops once back at capacity or when only retained entries remain, so retained entries
        // can keep the map above capacity.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().retained) {
                iterator.remove();
                // The path is kept so the file can be deleted once the lock is released.
                evicted.put(entry.getKey(), entry.getValue().path);
            }
        }
        return evicted;
    }

    /** Deletes the existing files of evicted entries and reports each deletion. */
    private void reportDeleted(Map<String, String> evicted) {
        for (Map.Entry<String, String> entry : evicted.entrySet()) {
            File file = new File(entry.getValue());
            // Entries never given a path, or whose file is already gone, are dropped without a
            // report.
            if (entry.getValue().length() > 0 && file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), entry.getValue(), success);
                }
            }
        }
    }
}

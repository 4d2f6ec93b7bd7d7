/*
 * Holds the cache state of one cache file as a map from audio address to CacheItem, with
 * conversion to and from JSON and reading and writing in the app's files. Callers change items
 * through setters that create an item on first use, while getters hand back an empty detached item
 * for unknown addresses. mergeFrom combines two maps and deletes files left over by replaced
 * downloads, telling the delete listener; setStatus tells the status callback of real changes.
 */
package com.prirovex.laguperpisahansekolah;

import android.content.Context;
import android.os.Environment;

import com.prirovex.laguperpisahansekolah.CacheItem.CacheItemStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The cache items of one cache file, by audio address.
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String filename, String path, boolean deleted);
    }

    /**
     * A shared map with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Loader, saver and updater read and write the cache files one at a time, in the order asked.
    static final ExecutorService FILE_EXECUTOR = Executors.newSingleThreadExecutor();

    public CacheDeleteListener deleteListener;
    public StatusCallback statusCallback;
    /**
     * A concurrent map, so the main thread and the file executor can use one map together.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // The folder of downloaded audio on external storage
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.prirovex.laguperpisahansekolah/files/audio").getPath();
    }

    // A file in that folder named after the address
    public static String buildPath(String url) {
        // For the address ".../music/Track 1.mp3?dl=1", the query goes, the last segment is "Track
        // 1.mp3", and the space becomes "_", giving the hash in hex + "_Track_1.mp3" in the audio
        // folder. The hash prefix keeps two addresses that end in the same file name apart.
        String name = url.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    private CacheItem find(String url) {
        // A null address returns null here instead of reaching the concurrent map, which does not
        // accept null keys.
        return (url != null ? items.get(url) : null);
    }

    private CacheItem item(String url) {
        CacheItem fresh = new CacheItem();
        // putIfAbsent makes creation atomic: when two threads add the same address, both get the
        // one item kept in the map.
        CacheItem item = items.putIfAbsent(url, fresh);
        return (item != null ? item : fresh);
    }

    public boolean hasItem(String url) {
        return find(url) != null;
    }

    public CacheItem getItem(String url) {
        CacheItem item = find(url);
        // The empty item is not put in the map, so changing it has no effect on the map.
        return (item != null ? item : CacheItem.empty());
    }

    public CacheItemStatus getStatus(String url) {
        return getItem(url).status;
    }

    public void setStatus(String url, CacheItemStatus status) {
        CacheItem item = item(url);
        // The callback fires only when the status actually changes; setting the same status twice
        // notifies once.
        if (item.status != status) {
            item.status = status;
            // Read once into a local, so a callback cleared on another thread after the check is
            // not called through a null field.
            StatusCallback callback = statusCallback;
            if (callback != null) {
                callback.onStatusChanged(url, status);
            }
        }
    }

    public boolean isDownloaded(String url) {
        return getItem(url).cached;
    }

    public void setDownloaded(String url, boolean downloaded) {
        item(url).cached = downloaded;
    }

    public String getPath(String url) {
        return getItem(url).path;
    }

    public void setPath(String url, String path) {
        CacheItem item = item(url);
        item.path = path;
        // fileName is always derived from path and is not stored in the JSON.
        item.fileName = new File(path).getName();
    }

    public void setSecondsLeft(String url, int secondsLeft) {
        item(url).secondsLeft = secondsLeft;
    }

    public void setPosition(String url, int position) {
        // Unlike the other setters, an unknown address is ignored rather than added.
        CacheItem item = find(url);
        if (item != null) {
            item.position = position;
        }
    }

    // Takes in the other map's items; they replace this map's, except that a downloaded item
    // gives way only to a downloaded one. A replaced item's file goes unless the other uses it.
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(url);
            // Cases by example: mine downloaded and theirs not keeps mine; mine not downloaded
            // takes theirs; both downloaded takes theirs and deletes mine's file when the paths
            // differ.
            if (mine != null && mine.cached && !theirs.cached) {
                continue;
            }
            items.put(url, theirs);
            if (mine != null && mine.cached && !mine.path.equals(theirs.path)) {
                File file = new File(mine.path);
                if (file.exists()) {
                    // The listener is told whether the delete worked, with the address as its
                    // first argument.
                    boolean deleted = file.delete();
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(url, mine.path, deleted);
                    }
                }
            }
        }
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Keyed by address; fileName is rebuilt from path on reading.
            json.put(entry.getKey(), new JSONObject()
                    .put("cached", item.cached)
                    .put("status", item.status.name())
                    .put("path", item.path)
                    .put("secondsLeft", item.secondsLeft)
                    .put("position", item.position));
        }
        return json.toString();
    }

    public static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        Iterator<String> urls = json.keys();
        while (urls.hasNext()) {
            String url = urls.next();
            JSONObject o = json.getJSONObject(url);
            CacheItem item = new CacheItem();
            item.cached = o.getBoolean("cached");
            // Every field is required: a missing one throws JSONException and an unknown status
            // name throws IllegalArgumentException, both caught by the loader and updater.
            item.status = CacheItemStatus.valueOf(o.getString("status"));
            item.path = o.getString("path");
            item.fileName = new File(item.path).getName();
            item.secondsLeft = o.getInt("secondsLeft");
            item.position = o.getInt("position");
            map.items.put(url, item);
        }
        return map;
    }

    // The cache file of that name in the app's files
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // The buffer is sized from the file's length, and readFully fills it all or throws.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return fromJson(new String(data, "UTF-8"));
    }

    void write(Context context, String filename) throws IOException, JSONException {
        byte[] data = toJson().getBytes("UTF-8");
        // MODE_PRIVATE replaces any earlier contents of the file rather than adding to them.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }
}

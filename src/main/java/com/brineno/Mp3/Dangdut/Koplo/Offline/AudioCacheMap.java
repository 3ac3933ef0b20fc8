/*
 * Keeps the download state of each stream URL (status, progress, downloaded file path, pinned
 * flag) in insertion order, and works out where each stream's files go inside cacheDir. Setters
 * create an entry on demand through item(), while getters fall back to CacheItem.empty() and add
 * nothing. Of the setters, only setStatus tells the listener. The map is written as JSON for
 * AudioCacheSaver and read back for AudioCacheLoader, and it is written to a Parcel field by field
 * so it can travel in intents.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map of stream path → CacheItem, with the folder its files are kept in.
 * It travels in intents (Parcelable) and is kept in a file as JSON.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    /**
     * Built with the private constructor, so creating it needs no application context, unlike the
     * public constructor.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap("");

    private final String cacheDir;
    /**
     * LinkedHashMap keeps the order in which paths were first written, and the JSON and Parcel
     * output follow that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private Listener listener;

    /**
     * A cache kept in the audio_cache folder of the app's files.
     */
    public AudioCacheMap() {
        this(new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath());
    }

    private AudioCacheMap(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Every setter goes through here, so writing a path adds an entry while reading one never
     * does.
     */
    private CacheItem item(String path) {
        CacheItem item = items.get(path);
        if (item == null) {
            item = new CacheItem();
            items.put(path, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String path) {
        CacheItem item = items.get(path);
        // Unknown paths get CacheItem.empty(), so callers need no null checks. containsItem tells
        // the two cases apart.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean containsItem(String path) {
        return items.containsKey(path);
    }

    @Override
    public boolean hasItem(String path) {
        return getItem(path).filePath.length() > 0;
    }

    @Override
    public CacheItem.Status getStatus(String path) {
        return getItem(path).status;
    }

    @Override
    public String getFilePath(String path) {
        return getItem(path).filePath;
    }

    @Override
    public String getDownloadPath(String path) {
        // A download is written to the temp path with FileDownloader.PART appended.
        return getTempPath(path) + FileDownloader.PART;
    }

    /**
     * The file is named by the stream's hash and its last path segment, e.g. 1a2b3c_song.mp3.
     */
    @Override
    public String getTempPath(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheDir, Integer.toHexString(path.hashCode()) + "_" + name).getPath();
    }

    @Override
    public void setProgress(String path, int progress) {
        item(path).progress = progress;
    }

    @Override
    public void setStatus(String path, CacheItem.Status status) {
        item(path).status = status;
        if (listener != null) {
            listener.onStatusChanged(path, status);
        }
    }

    @Override
    public void setFilePath(String path, String filePath) {
        item(path).filePath = filePath;
    }

    @Override
    public void setPinned(String path, boolean pinned) {
        item(path).pinned = pinned;
    }

    @Override
    public void setProgressStatus(String path, int progress, CacheItem.Status status) {
        // Progress is stored before the status, so a listener called from setStatus already sees
        // the new progress.
        setProgress(path, progress);
        setStatus(path, status);
    }

    /**
     * Takes in the items of the other cache that are queued or downloading; returns this cache.
     */
    AudioCacheMap withDownloadsOf(CacheLoader other) {
        // other must be an AudioCacheMap, or the cast throws. Its CacheItem objects are shared,
        // not copied, and they replace any entry here with the same path.
        for (Map.Entry<String, CacheItem> entry : ((AudioCacheMap) other).items.entrySet()) {
            CacheItem.Status status = entry.getValue().status;
            // Entries of other in any other status are skipped, and this map's own entries stay
            // unless a path is overwritten.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("progress", item.progress)
                    .put("filePath", item.filePath).put("pinned", item.pinned));
        }
        // Layout: cacheDir, plus an items object mapping each path to its status (the enum name),
        // progress, filePath and pinned.
        return new JSONObject().put("cacheDir", cacheDir).put("items", json).toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // Every key is required. A missing key, a wrong type or an unknown status name throws, and
        // AudioCacheLoader turns that into ERROR.
        AudioCacheMap map = new AudioCacheMap(json.getString("cacheDir"));
        JSONObject items = json.getJSONObject("items");
        for (Iterator<String> paths = items.keys(); paths.hasNext(); ) {
            String path = paths.next();
            JSONObject item = items.getJSONObject(path);
            CacheItem cached = map.item(path);
            cached.status = CacheItem.Status.valueOf(item.getString("status"));
            cached.progress = item.getInt("progress");
            cached.filePath = item.getString("filePath");
            cached.pinned = item.getBoolean("pinned");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel exactly: cacheDir, count, then for each item
        // its path, status name, progress, filePath and pinned as 1 or 0. The listener is not
        // written.
        out.writeString(cacheDir);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue().status.name());
            out.writeInt(entry.getValue().progress);
            out.writeString(entry.getValue().filePath);
            out.writeInt(entry.getValue().pinned ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            // Reads as many entries as the count. A count of 0 gives a map with only its cacheDir.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                item.status = CacheItem.Status.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
                item.pinned = in.readInt() == 1;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

package com.brineno.Mp3.Dangdut.Koplo.Offline;

/**
 * The audio cache: stream path → CacheItem. Each change of an item's status is told to the
 * listener.
 */
public interface CacheLoader {
    interface Listener {
        void onStatusChanged(String path, CacheItem.Status status);
    }

    CacheItem getItem(String path);

    String getCacheDirPath();

    void setListener(Listener listener);

    /** True when the cache has an item for the stream. */
    boolean containsItem(String path);

    /** True when the item has a file in the cache. */
    boolean hasItem(String path);

    CacheItem.Status getStatus(String path);

    String getFilePath(String path);

    /** Where the downloader writes the file while it downloads. */
    String getDownloadPath(String path);

    /** Where the stream's file is kept in the cache. */
    String getTempPath(String path);

    void setProgress(String path, int progress);

    void setStatus(String path, CacheItem.Status status);

    void setFilePath(String path, String filePath);

    void setPinned(String path, boolean pinned);

    void setProgressStatus(String path, int progress, CacheItem.Status status);
}

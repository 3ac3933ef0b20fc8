package com.brineno.Mp3.Dangdut.Koplo.Offline;

/**
 * What the cache knows of one stream: its download status and progress, the file it is kept in,
 * and whether it is pinned (kept for offline use).
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.NONE;
    int progress;
    String filePath = "";
    boolean pinned;

    static CacheItem empty() {
        return new CacheItem();
    }
}

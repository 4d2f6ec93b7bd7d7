package com.prirovex.laguperpisahansekolah;

// The cache state of one audio address: its downloaded file and where playback stopped.
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public String path = "";
    public String fileName = "";
    public int secondsLeft;
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

/*
 * Declares the key-based calls a client makes on the audio cache: reading an entry's state, path
 * and file name, updating its progress, status and retention, starting downloads, and deleting an
 * entry.
 */
package com.BraneLix.DogSounds;

import android.app.PendingIntent;

/**
 * The item methods of the audio cache that clients call.
 */
public interface CacheController {
    boolean isItemCached(String key);
    boolean hasItem(String key);
    CacheItem getItem(String key);
    String getItemPath(String key);
    String getItemFileName(String key);
    void setItemProgress(String key, int progress);
    void setItemProgressAndStatus(String key, int progress, CacheItem.Status status);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemRetained(String key, boolean isRetained);
    boolean queueDownload(String key);
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    String getCacheDirectory();
    boolean deleteItem(String key);
}

/*
 * A callback for an entry whose status has changed to a different value.
 */
package com.BraneLix.DogSounds;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}

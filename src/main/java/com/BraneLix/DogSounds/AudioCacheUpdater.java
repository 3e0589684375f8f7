package com.BraneLix.DogSounds;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded and retained at PATH in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the current one, and saves that file: SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected String work(Intent request, Intent reply) {
        String filename = request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA_PREFIX + "KEY");
        // The registered map is changed when there is one, so it and the file stay in step;
        // otherwise the file is read into a map of its own.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        try {
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try {
                    cache.read(this, filename);
                } catch (FileNotFoundException e) {
                    // The file is written for the first time.
                }
            }
            cache.setPath(key, request.getStringExtra(EXTRA_PREFIX + "PATH"));
            // Retained, so later trims never evict this entry.
            cache.setRetained(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}

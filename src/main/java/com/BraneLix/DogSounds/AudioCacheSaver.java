/*
 * Runs as a foreground worker that takes one request at a time. The answering broadcast is named
 * by the string work returns and carries the request's extras.
 */
package com.BraneLix.DogSounds;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that private file: SAVED, or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected String work(Intent request, Intent reply) {
        String filename = request.getStringExtra(EXTRA_PREFIX + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // With no cache registered under that name there is nothing to write, so the file on disk
        // is left as it was.
        if (cache == null) {
            return "ERROR";
        }
        try {
            cache.write(this, filename);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}

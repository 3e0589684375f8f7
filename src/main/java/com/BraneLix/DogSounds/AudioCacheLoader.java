package com.BraneLix.DogSounds;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new cache registered under that name: LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected String work(Intent request, Intent reply) {
        String filename = request.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // A new map, not the registered one: a failed read returns before registerCache, so
        // nothing partly read is ever registered.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            cache.read(this, filename);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first or it
            // would report ERROR.
            return "FILE_NOT_FOUND";
        } catch (IOException e) {
            return "ERROR";
        }
        AudioCacheService.registerCache(filename, cache);
        return "LOADED";
    }
}

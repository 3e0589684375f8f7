package com.BraneLix.DogSounds;

import android.os.Environment;

final class StorageChecker {

    private StorageChecker() {
    }

    /** True when external storage is mounted. */
    static boolean isAvailable() {
        // MEDIA_MOUNTED_READ_ONLY counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

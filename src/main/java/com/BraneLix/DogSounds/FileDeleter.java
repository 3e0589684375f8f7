package com.BraneLix.DogSounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then reports on it whether all were deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= rather than &&: every path is still tried after one fails. No paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}

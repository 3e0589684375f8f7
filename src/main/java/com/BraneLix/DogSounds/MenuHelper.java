package com.BraneLix.DogSounds;

import android.app.Activity;
import android.view.MenuItem;

final class MenuHelper {

    private MenuHelper() {
    }

    /** Returns false for items it does not handle. */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home (up) button acts as back.
            activity.onBackPressed();
            return true;
        }
        return false;
    }
}

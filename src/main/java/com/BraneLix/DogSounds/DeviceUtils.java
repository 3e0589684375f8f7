/*
 * Static helpers that read the screen configuration and the display metrics from a context's
 * resources.
 */
package com.BraneLix.DogSounds;

import android.content.Context;
import android.content.res.Configuration;

final class DeviceUtils {

    private DeviceUtils() {
    }

    static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout, so large and xlarge screens both
        // count as tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** In pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

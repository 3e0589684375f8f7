/*
 * A static holder for one intent factory; its private constructor prevents instances.
 */
package com.BraneLix.DogSounds;

import android.content.Context;
import android.content.Intent;

final class ShareIntents {

    private ShareIntents() {
    }

    /** A chooser for sending a text that names the app. */
    static Intent createShareIntent(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name));
        // Wrapping the intent in a chooser, titled with the share menu label, makes the system
        // offer the app list each time rather than use a default.
        return Intent.createChooser(sendIntent, context.getString(R.string.options_menu_share));
    }
}

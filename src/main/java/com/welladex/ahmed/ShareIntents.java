/*
 * Builds an intent for sharing the app's name through the system chooser.
 */
package com.welladex.ahmed;

import android.app.Activity;
import android.content.Intent;

/**
 * Intents of the Share item.
 */
public class ShareIntents {

    /**
     * A chooser around an ACTION_SEND of text that names the app.
     */
    public static Intent createShareIntent(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name));
        // The chooser's title comes from options_menu_share, and any app that handles plain-text
        // sends can be picked.
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}

/*
 * A shared fallback for options items; only the home item is handled.
 */
package com.welladex.ahmed;

import android.app.Activity;
import android.view.MenuItem;

/**
 * The options-menu items that a screen doesn't handle itself.
 */
public class MenuActions {

    /**
     * @return Whether the item was handled.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar's home/up item leaves the screen.
            activity.finish();
            return true;
        }
        // Returning false lets the caller pass the item on to its default handling.
        return false;
    }
}

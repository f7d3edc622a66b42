/*
 * Stateless screen queries that read the context's resources.
 */
package com.welladex.ahmed;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Facts about the screen.
 */
public class DisplayUtils {

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The masked size is an ordered constant, so both LARGE and XLARGE screens pass.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width upright, its narrower side, in pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same answer in either orientation: 1920 by 1080 and
        // 1080 by 1920 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

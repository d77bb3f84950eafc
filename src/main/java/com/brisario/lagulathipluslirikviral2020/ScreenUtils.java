/*
 * Static helpers that read the screen's size from a Context's resources.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * True for large and extra large screens.
     */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits; the size constants rise from small to extra large, so
        // one comparison covers both large sizes.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels as held upright, that is its shorter side, whichever way it
     * is turned now.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 1080x1920 upright and 1920x1080 turned both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

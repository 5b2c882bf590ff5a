/*
 * Static queries on a context's resources; the private constructor keeps the class from being
 * instantiated.
 */
package com.taldadex.haruskahakumati;

import android.content.Context;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A tablet's smallest width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the narrower side in dp, so the answer stays the same on
        // rotation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

package com.opera.mini.android;

import android.util.DisplayMetrics;

/** Figures of the device, set by Browser when it starts. */
public final class AndroidUtils {
    /**
     * All three are set in Browser.onCreate and stay null or 0 until then.
     */
    public static String dataPath;
    public static long totalMemory;
    public static DisplayMetrics displayMetrics;

    private AndroidUtils() {
    }
}

package com.zalnomex.facecall.bitmap.util;

import android.os.Build;

/**
 * Checks of the Android version the app runs on.
 */
public class Utils {
    /** @return true on KitKat (API 19) or later */
    public static boolean hasKITKAT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** @return true on Lollipop (API 21) or later */
    public static boolean hasLOLLIPOP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}

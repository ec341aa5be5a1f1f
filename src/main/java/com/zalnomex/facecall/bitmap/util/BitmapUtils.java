package com.zalnomex.facecall.bitmap.util;

import android.graphics.Bitmap;

/**
 * Small bitmap helpers.
 */
public class BitmapUtils {
    /**
     * Makes a small bitmap filled with one colour, to be wrapped in a drawable and stretched as a
     * placeholder.
     *
     * @param color the ARGB colour
     * @return a 1x1 bitmap of that colour
     */
    public static Bitmap createBitmapColorDrawable(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}

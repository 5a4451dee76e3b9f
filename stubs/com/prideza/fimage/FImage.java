/*
 * Stand-in for the native FImage library, which Maven Central does not serve. It turns a bitmap
 * black and white in plain Java (a luminance threshold, or Floyd-Steinberg dithering) by handing
 * the work on to the SDK's own BitmapUtil.thresholdBitmap.
 */
package com.prideza.fimage;

import android.graphics.Bitmap;

import com.prideza.sdk2.util.BitmapUtil;

/**
 * Black and white conversion of bitmaps.
 */
public class FImage {

    /**
     * Returns a new black and white bitmap of the same size; src is left unchanged.
     *
     * @param a      not used; callers pass 0
     * @param b      not used; callers pass 1
     * @param dither true spreads the error with Floyd-Steinberg, false is a plain threshold
     */
    public static Bitmap threshold(Bitmap src, float a, float b, boolean dither) {
        return BitmapUtil.thresholdBitmap(src, dither);
    }
}

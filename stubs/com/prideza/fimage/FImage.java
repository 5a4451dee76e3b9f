/*
 * Stand-in for the native FImage library, which Maven Central does not serve. It turns a bitmap
 * black and white in plain Java: a luminance threshold, or Floyd-Steinberg dithering.
 */
package com.prideza.fimage;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Black and white conversion of bitmaps.
 */
public class FImage {

    /**
     * Returns a new black and white bitmap of the same size; src is left unchanged. Luminance is
     * 0.299R + 0.587G + 0.114B over a white background, so transparent pixels are white. Below 128
     * is black.
     *
     * @param a      not used; callers pass 0
     * @param b      not used; callers pass 1
     * @param dither true spreads the error with Floyd-Steinberg, false is a plain threshold
     */
    public static Bitmap threshold(Bitmap src, float a, float b, boolean dither) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        float[] gray = new float[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float alpha = Color.alpha(c) / 255f;
            float luminance = 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
            gray[i] = luminance * alpha + 255f * (1 - alpha);
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float value = gray[i] < 128 ? 0 : 255;
                pixels[i] = value == 0 ? Color.BLACK : Color.WHITE;
                if (dither) {
                    float error = gray[i] - value;
                    if (x + 1 < width) {
                        gray[i + 1] += error * 7 / 16;
                    }
                    if (y + 1 < height) {
                        if (x > 0) {
                            gray[i + width - 1] += error * 3 / 16;
                        }
                        gray[i + width] += error * 5 / 16;
                        if (x + 1 < width) {
                            gray[i + width + 1] += error / 16;
                        }
                    }
                }
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}

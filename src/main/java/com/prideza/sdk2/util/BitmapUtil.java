package com.prideza.sdk2.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap scaling, cutting and conversion to printer dot data.
 * <p>
 * Gray is 0.299R + 0.587G + 0.114B with alpha composited over white, so transparent pixels are
 * white. A pixel is black when its gray is below {@link #THRESHOLD}, or, with dithering, after
 * Floyd-Steinberg error diffusion. No method modifies or recycles its input.
 */
public class BitmapUtil {

    /**
     * Gray below this value prints as a black dot
     */
    private static final int THRESHOLD = 128;

    /**
     * Scale a bitmap to exactly width by height, with filtering
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return resizeBitmap(bitmap, width, height, true);
    }

    /**
     * Scale (stretch) a bitmap to exactly width by height
     *
     * @param filter whether to use bilinear filtering when scaling
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * Scale a bitmap by a factor in both directions, without filtering, so the dots of a black and
     * white image stay sharp
     *
     * @param factor scale factor, for example 2 for twice the size
     */
    public static Bitmap scale(Bitmap bitmap, float factor) {
        // Rounded, and at least 1 pixel in each direction.
        int width = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int height = Math.max(1, Math.round(bitmap.getHeight() * factor));
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    /**
     * Cut a bitmap into full-width strips, top to bottom
     *
     * @param height rows per strip; the last strip may be shorter
     * @return the strips in order
     */
    public static List<Bitmap> cutBitmapByHeight(Bitmap bitmap, int height) {
        if (height <= 0) {
            throw new IllegalArgumentException("height must be > 0");
        }
        List<Bitmap> parts = new ArrayList<>();
        int total = bitmap.getHeight();
        for (int y = 0; y < total; y += height) {
            parts.add(Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), Math.min(height, total - y)));
        }
        return parts;
    }

    /**
     * Convert a bitmap to opaque black and white of the same size
     *
     * @param dither true for Floyd-Steinberg dithering, false for a plain threshold
     */
    public static Bitmap thresholdBitmap(Bitmap bitmap, boolean dither) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        boolean[] black = toBlack(bitmap, dither);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = black[i] ? Color.BLACK : Color.WHITE;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Dot data with 1 = black; same as {@link #getDotMatrixOfBitmapForPrint(Bitmap, boolean, boolean)}
     * with blackIsOne true
     */
    public static byte[] getDotMatrixOfBitmapForPrint(Bitmap bitmap, boolean dither) {
        return getDotMatrixOfBitmapForPrint(bitmap, dither, true);
    }

    /**
     * Row-major dot data, 1 bit per pixel: rows top to bottom, (width + 7) / 8 bytes per row, the
     * most significant bit is the leftmost pixel. Padding bits at the end of a row are blank.
     *
     * @param dither     true for Floyd-Steinberg dithering, false for a plain threshold
     * @param blackIsOne true: black dots are 1 bits; false: black dots are 0 bits
     */
    public static byte[] getDotMatrixOfBitmapForPrint(Bitmap bitmap, boolean dither, boolean blackIsOne) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        boolean[] black = toBlack(bitmap, dither);
        byte[] data = new byte[bytesPerRow * height];
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < bytesPerRow; b++) {
                int v = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    // Pixels past the right edge count as white.
                    boolean dot = x < width && black[y * width + x];
                    if (dot == blackIsOne) {
                        v |= 0x80 >> bit;
                    }
                }
                data[y * bytesPerRow + b] = (byte) v;
            }
        }
        return data;
    }

    /**
     * Column-major dot data for ESC *: columns left to right, each column (height + 7) / 8 bytes
     * from top to bottom, the most significant bit is the top pixel, 1 = black. An 8-row bitmap
     * gives 1 byte per column, a 24-row bitmap 3.
     *
     * @param dither true for Floyd-Steinberg dithering, false for a plain threshold
     */
    public static byte[] getDotMatrixOfBitmapForPrintVertical(Bitmap bitmap, boolean dither) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerColumn = (height + 7) / 8;
        boolean[] black = toBlack(bitmap, dither);
        byte[] data = new byte[bytesPerColumn * width];
        for (int x = 0; x < width; x++) {
            for (int b = 0; b < bytesPerColumn; b++) {
                int v = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int y = b * 8 + bit;
                    if (y < height && black[y * width + x]) {
                        v |= 0x80 >> bit;
                    }
                }
                data[x * bytesPerColumn + b] = (byte) v;
            }
        }
        return data;
    }

    /**
     * One flag per pixel, row-major, true for a black dot
     */
    private static boolean[] toBlack(Bitmap bitmap, boolean dither) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = (p >>> 24) & 0xFF;
            int r = (p >> 16) & 0xFF;
            int g = (p >> 8) & 0xFF;
            int b = p & 0xFF;
            int lum = (299 * r + 587 * g + 114 * b) / 1000;
            // Composited over white: alpha 0 gives 255 (white) whatever the color bits hold.
            gray[i] = (lum * a + 255 * (255 - a)) / 255;
        }

        boolean[] black = new boolean[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int old = gray[i];
                black[i] = old < THRESHOLD;
                if (dither) {
                    // Floyd-Steinberg: spread the error to the right (7/16) and to the row below
                    // (3/16 left, 5/16 under, 1/16 right).
                    int err = old - (black[i] ? 0 : 255);
                    if (x + 1 < width) {
                        gray[i + 1] += err * 7 / 16;
                    }
                    if (y + 1 < height) {
                        if (x > 0) {
                            gray[i + width - 1] += err * 3 / 16;
                        }
                        gray[i + width] += err * 5 / 16;
                        if (x + 1 < width) {
                            gray[i + width + 1] += err / 16;
                        }
                    }
                }
            }
        }
        return black;
    }
}

/*
 * Stand-in for the native JzInt (zint) wrapper, which Maven Central does not serve. It hands the
 * encoding to zxing and draws the result into a Bitmap, black on white.
 */
package com.prideza.jzint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws bar codes and QR codes into bitmaps.
 */
public class JzInt {

    private static final int DEFAULT_FONT_SIZE = 20;

    /**
     * Draws data as the symbology of symbol. A 1D symbol is width by height dots (wider when the
     * data needs more dots), with the text at the bottom when show_hrt and textArea are non-zero.
     * A QR code is scale dots per module, or width dots when scale is 0. The two flags and the
     * last argument are not used.
     *
     * @param typeface font of the human-readable text
     * @param textArea 0 leaves out the text
     * @return the bitmap, or null when the data can't be encoded in that symbology
     */
    public static Bitmap create(JzintSymbol symbol, String data, Typeface typeface,
                                boolean preferTextWidth, boolean clipDescender, int textArea, int unused) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        BarcodeFormat format = getFormat(symbol.symbology, data);
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            if (format == BarcodeFormat.QR_CODE) {
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                // At size 0 every module is one dot, so the width is the module count.
                BitMatrix matrix = writer.encode(data, format, 0, 0, hints);
                int size = symbol.scale > 0 ? Math.round(matrix.getWidth() * symbol.scale) : symbol.width;
                if (size > matrix.getWidth()) {
                    matrix = writer.encode(data, format, size, size, hints);
                }
                return toBitmap(matrix, 0);
            }

            Paint paint = null;
            int textHeight = 0;
            if (symbol.show_hrt != 0 && textArea != 0) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setTypeface(typeface);
                paint.setTextSize(symbol.fontsize > 0 ? symbol.fontsize : DEFAULT_FONT_SIZE);
                paint.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
            }
            BitMatrix matrix = writer.encode(data, format, Math.max(0, symbol.width),
                    Math.max(1, symbol.height - textHeight), hints);
            Bitmap bitmap = toBitmap(matrix, textHeight);
            if (paint != null) {
                new Canvas(bitmap).drawText(data, bitmap.getWidth() / 2f,
                        matrix.getHeight() - paint.getFontMetrics().ascent, paint);
            }
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * zint symbology id to zxing format; EAN (13) takes EAN-8 for up to 8 digits.
     */
    private static BarcodeFormat getFormat(int symbology, String data) {
        switch (symbology) {
            case 34:
                return BarcodeFormat.UPC_A;
            case 37:
                return BarcodeFormat.UPC_E;
            case 13:
                return data.length() <= 8 ? BarcodeFormat.EAN_8 : BarcodeFormat.EAN_13;
            case 8:
                return BarcodeFormat.CODE_39;
            case 89:
                return BarcodeFormat.ITF;
            case 18:
                return BarcodeFormat.CODABAR;
            case 25:
                return BarcodeFormat.CODE_93;
            case 58:
                return BarcodeFormat.QR_CODE;
            default:
                return BarcodeFormat.CODE_128;
        }
    }

    /**
     * One dot per matrix cell, black on white, with extraHeight white rows below.
     */
    private static Bitmap toBitmap(BitMatrix matrix, int extraHeight) {
        int width = matrix.getWidth();
        int height = matrix.getHeight() + extraHeight;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = y < matrix.getHeight() && matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}

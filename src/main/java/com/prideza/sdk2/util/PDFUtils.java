/*
 * Turns PDF pages into bitmaps and bitmaps into printer byte streams. pdfToBitmap renders each
 * page to a white ARGB bitmap whose width is a multiple of 8. The draw methods then threshold a
 * bitmap to 1-bit rows via getCompressedBinaryzationBytes and prepend a header. drawTscPDFLib also
 * zlib-compresses the rows, and addBytes joins header and data.
 */
package com.prideza.sdk2.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;

public class PDFUtils {

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Bitmap[] pdfToBitmap(File file, int nWidth) throws Exception {
        if (file == null) {
            Log.d("pdfToBitmap", "File not exit");
            return null;
        }

        PdfRenderer pdfRenderer = null;
        PdfRenderer.Page page = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        Bitmap[] bitmaps;
        try {
            parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            if (parcelFileDescriptor != null) {
                pdfRenderer = new PdfRenderer(parcelFileDescriptor);
            }
            if (pdfRenderer != null) {
                int pageNum = pdfRenderer.getPageCount();
                bitmaps = new Bitmap[pageNum];
                for (int i = 0; i < pageNum; i++) {
                    // The renderer allows only one open page at a time, so the previous page is
                    // closed before the next is opened.
                    if (page != null) {
                        page.close();
                    }
                    page = pdfRenderer.openPage(i);

                    // Rounds the width up to whole bytes so each raster row packs exactly; for
                    // example, 380 becomes 384. Repeating this on later pages leaves the value
                    // unchanged.
                    nWidth = ((nWidth + 7) / 8) * 8;
                    // Keeps the page's aspect ratio using integer division: a 595x842 page at
                    // width 384 gives 384*842/595 = 543.
                    int nHeight = nWidth * page.getHeight() / page.getWidth();
                    Bitmap bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
                    // Rendering leaves transparent areas untouched, so a white fill makes them
                    // read as blank paper rather than as black.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    bitmaps[i] = bitmap;
                }
            } else {
                return null;
            }

        } catch (FileNotFoundException e) {
            Log.d("pdfToBitmap", e.getMessage());
            return null;
        } catch (IOException e) {
            Log.d("pdfToBitmap", e.getMessage());
            return null;
        } finally {
            if (page != null) {
                page.close();
            }
            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmaps;
    }

    /**
     * Builds an 8-byte raster header followed by the packed rows, in which 1 marks a pixel with
     * gray below 190.
     */
    public static byte[] drawEscPDF(Bitmap bitmap) {
        byte[] cmd;

        byte raster_bit[];
        int widthBytes = (bitmap.getWidth() % 8 == 0) ? (bitmap.getWidth() / 8)
                : (bitmap.getWidth() / 8 + 1);

        raster_bit = getCompressedBinaryzationBytes(bitmap, 190, true);

        cmd = new byte[8 + raster_bit.length];
        cmd[0] = 0x1d;
        cmd[1] = 0x76;
        cmd[2] = 0x30;
        cmd[3] = 0x00;
        // Width in bytes and height in dots are sent low byte first; for example, height 543 gives
        // 31 and then 2.
        cmd[4] = (byte) (widthBytes % 256);
        cmd[5] = (byte) (widthBytes / 256);
        cmd[6] = (byte) (bitmap.getHeight() % 256);
        cmd[7] = (byte) (bitmap.getHeight() / 256);


        for (int j = 0; j < raster_bit.length; j++) {
            cmd[8 + j] = raster_bit[j];
        }
        return cmd;
    }

    /**
     * Sends the rows unreversed, so here 1 marks a light pixel (gray at least 190) and 0 prints.
     */
    public static byte[] drawTscPDF(Bitmap bitmap) throws UnsupportedEncodingException {
        int widthBytes = (bitmap.getWidth() % 8 == 0) ? (bitmap.getWidth() / 8)
                : (bitmap.getWidth() / 8 + 1);


        String command = "BITMAP 0,0,"
                + widthBytes
                + ","
                + bitmap.getHeight()
                + ",0,";
        byte[] commandbyte = command.getBytes("GB18030");

        byte[] bytes = getCompressedBinaryzationBytes(bitmap, 0xBE, false);
        int widthMod8 = bitmap.getWidth() % 8;
        // Padding bits at the end of each row are 0, which would print. OR-ing 0xFF >> widthMod8
        // into each row's last byte sets them to blank. For example, width 380 gives widthMod8 4,
        // so the mask is 0x0F.
        if (widthMod8 != 0) {
            for (int k = 0; k < bytes.length; k++) {
                if (k % widthBytes == widthBytes - 1) {
                    bytes[k] = (byte) (bytes[k] | (0xFF >> widthMod8));
                }
            }
        }

        return addBytes(commandbyte, bytes);
    }

    //    TSC   Label
    public static byte[] drawTscPDFLib(Bitmap bitmap) throws UnsupportedEncodingException {
        int widthBytes = (bitmap.getWidth() % 8 == 0) ? (bitmap.getWidth() / 8)
                : (bitmap.getWidth() / 8 + 1);

        byte[] bytes = getCompressedBinaryzationBytes(bitmap, 0x80, true);
        // Unlike drawTscPDF, the rows here are reversed, so 1 marks pixels darker than gray 128;
        // the padding bits that getCompressedBinaryzationBytes leaves 0 are blank.

        byte[] compressedData = new byte[0];
        try {
            // If compression throws, compressedData stays empty and the header announces a length
            // of 0.
            compressedData = ZLibUtils.zLib(bytes, Deflater.BEST_COMPRESSION);
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder head = new StringBuilder();
        head.append("BITMAP 0,0,")
                .append(widthBytes)
                .append(",")
                .append(bitmap.getHeight())
                .append(",3,")
                .append(compressedData.length)
                .append(",");
        return addBytes(head.toString().getBytes("GB18030"), compressedData);
    }

    /**
     * Packs pixels 8 per byte, most significant bit first, with ceil(w/8) bytes per row; for
     * example, w=10 gives 2 bytes. Bits past the right edge stay 0.
     */
    public static byte[] getCompressedBinaryzationBytes(Bitmap bmp, int threshold, boolean isReversal) {
        if (bmp == null)
            return null;

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        int SubW = (w - 1) / 8 + 1;
        byte[] dst = new byte[SubW * h];

        byte[] tmp = getBinaryzationBytes(bmp, threshold, isReversal);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < SubW; x++) {
                byte v = 0;
                for (int i = 0; i < 8; i++) {
                    if (x * 8 + i < w) {
                        v |= (tmp[y * w + x * 8 + i] & 1) << (7 - i);
                    }
                }
                dst[y * SubW + x] = v;
            }
        }
        return dst;
    }

    private static byte[] getBinaryzationBytes(Bitmap bmp, int threshold, boolean isReversal) {
        if (bmp == null)
            return null;
        byte VALUE_BINARY_0 = (byte) (isReversal ? 1 : 0);
        byte VALUE_BINARY_1 = (byte) (isReversal ? 0 : 1);

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        byte[] dst = new byte[width * height];
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int red = ((pixel & 0x00FF0000) >> 16);
                int green = ((pixel & 0x0000FF00) >> 8);
                int blue = (pixel & 0x000000FF);
                // Weights the channels by the standard luma coefficients, so pure red (255,0,0)
                // gives 76; alpha is ignored.
                int gray = (int) (red * 0.299 + green * 0.587 + blue * 0.114);
                dst[y * width + x] = (gray >= threshold) ? VALUE_BINARY_1 : VALUE_BINARY_0;
            }
        }
        return dst;
    }

    /**
     * Returns data1 followed by data2 in a new array; neither argument may be null.
     */
    public static byte[] addBytes(byte[] data1, byte[] data2) {
        byte[] data3 = new byte[data1.length + data2.length];

        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);

        return data3;
    }
}

/*
 * Tests the three bitmap encoders of PDFUtils against exact bytes for one 10 by 2 bitmap. Each row
 * packs 8 pixels per byte, leftmost pixel in the top bit, so 10 columns take 2 bytes and leave 6
 * bits of padding. The ESC raster and compressed TSC commands set bits for dark pixels. The plain
 * TSC bitmap sets bits for light pixels and for padding.
 */
package com.prideza.sdk2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Inflater;

/**
 * Native graphics mode gives the bitmaps real pixel data for the encoders to read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFUtilsTest {

    /** 10 x 2: row 0 is dark in columns 0 and 9, row 1 is dark in columns 1..8. */
    private static Bitmap tenByTwo() {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 0, Color.BLACK);
        for (int x = 1; x <= 8; x++) {
            bitmap.setPixel(x, 1, Color.BLACK);
        }
        return bitmap;
    }

    /** Index of the first byte after the given number of commas. */
    private static int afterComma(byte[] cmd, int commas) {
        // Counts commas from the start; the command must hold at least that many.
        int i = 0;
        while (commas > 0) {
            if (cmd[i++] == ',') {
                commas--;
            }
        }
        return i;
    }

    @Test
    public void drawEscPdfGivesRasterCommandWithDarkPixelsSet() {
        byte[] cmd = PDFUtils.drawEscPDF(tenByTwo());

        // GS v 0 raster, mode 0, then width 2 bytes and height 2 rows as low/high pairs. Row 0 has
        // column 0 as 0x80 and column 9 as bit 6 of byte 2, giving 0x40; row 1 has columns 1..7 as
        // 0x7f and column 8 as 0x80.
        assertArrayEquals(new byte[]{0x1d, 0x76, 0x30, 0x00, 2, 0, 2, 0,
                (byte) 0x80, 0x40,
                0x7f, (byte) 0x80}, cmd);
    }

    @Test
    public void drawTscPdfGivesBitmapCommandWithLightPixelsAndPaddingSet() throws Exception {
        byte[] cmd = PDFUtils.drawTscPDF(tenByTwo());

        int data = afterComma(cmd, 5);
        assertEquals("BITMAP 0,0,2,2,0,", new String(cmd, 0, data, StandardCharsets.US_ASCII));
        // Inverted: row 0 gives 0x7f, then 0xbf (column 8 light, column 9 dark, padding set); row
        // 1 gives 0x80, then 0x7f.
        assertArrayEquals(new byte[]{0x7f, (byte) 0xbf, (byte) 0x80, 0x7f},
                Arrays.copyOfRange(cmd, data, cmd.length));
    }

    @Test
    public void drawTscPdfLibGivesCompressedBitmapWithDarkPixelsSet() throws Exception {
        byte[] cmd = PDFUtils.drawTscPDFLib(tenByTwo());

        int data = afterComma(cmd, 6);
        byte[] compressed = Arrays.copyOfRange(cmd, data, cmd.length);
        // Mode 3 adds a sixth field, the compressed length, so the data starts after six commas.
        assertEquals("BITMAP 0,0,2,2,3," + compressed.length + ",",
                new String(cmd, 0, data, StandardCharsets.US_ASCII));
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        // The buffer holds more than the 4 expected bytes; finished() shows the whole stream was
        // inflated in one call.
        byte[] rows = new byte[16];
        int n = inflater.inflate(rows);
        assertTrue(inflater.finished());
        assertArrayEquals(new byte[]{(byte) 0x80, 0x40, 0x7f, (byte) 0x80}, Arrays.copyOf(rows, n));
    }
}

/*
 * Pins the exact bytes that Esc emits for printer setup, text styles, page mode, barcodes, QR
 * codes, several bitmap formats, flash images, cutting, beeping and status queries. Each test
 * calls Esc in a set order and compares getBytes against a hand-built array, so a call's bytes
 * appear in the order the call was made. leftBlack builds a 16-dot-wide bitmap whose left half is
 * black. Each of its rows packs into the bytes 0xFF then 0x00, which the expected arrays spell out
 * with repeat and join with concat.
 */
package com.prideza.sdk2.command;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EscTest {

    /** 16 dots wide; the left 8 columns black, the rest white. */
    private static Bitmap leftBlack(int height) {
        // 16 columns pack into exactly two bytes per row.
        Bitmap bitmap = Bitmap.createBitmap(16, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < 16; x++) {
                bitmap.setPixel(x, y, x < 8 ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Cycles through values to fill times times values.length bytes; repeat(3, 0xFF, 0x00) gives
     * FF 00 FF 00 FF 00.
     */
    private static byte[] repeat(int times, int... values) {
        byte[] data = new byte[times * values.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) values[i % values.length];
        }
        return data;
    }

    @Test
    public void initTextStylesAndAlignment() {
        Esc esc = new Esc();
        esc.initPrinter();
        // The two style flags are summed into a single ESC ! byte, 0x88 in the expected output.
        esc.setTextStyle(Esc.TEXT_BOLD + Esc.TEXT_UNDERLINE);
        esc.setAlign(Esc.ALIGN_RIGHT);
        esc.setTextFont(Esc.TEXT_FONT_17_PX);
        esc.setTextFont(Esc.TEXT_FONT_KANJI);
        esc.setTextMultiply(2, 9);
        esc.addText("价");
        esc.print();
        // Alignment is a standard-mode command: dropped in page mode, back after ESC @.
        esc.setEnterPageMode();
        esc.setAlign(Esc.ALIGN_CENTER);
        esc.initPrinter();
        // Only this second call emits bytes: the one made in page mode adds nothing, and after ESC
        // @ alignment is accepted again.
        esc.setAlign(Esc.ALIGN_CENTER);

        assertArrayEquals(concat(new byte[]{0x1B, 0x40, 0x1B, 0x21, (byte) 0x88, 0x1B, 0x61, 0x02,
                        0x1C, 0x2E, 0x1B, 0x4D, 0x01, 0x1C, 0x26, 0x1D, 0x21, 0x27},
                "价".getBytes(Charset.forName("GB18030")),
                new byte[]{0x0A, 0x1B, 0x4C, 0x1B, 0x40, 0x1B, 0x61, 0x01}), esc.getBytes());

        Esc kanji = new Esc();
        kanji.setTextKanjiMultiply(true);
        kanji.setCustomKanjiCharacter(0x7721, new byte[]{5});
        assertArrayEquals(new byte[]{0x1C, 0x57, 1, 0x1C, 0x32, 0x77, 0x21, 5}, kanji.getBytes());

        // FF prints the page and returns to standard mode, ESC FF prints it and stays.
        Esc page = new Esc();
        page.setEnterPageMode();
        page.printAndKeepInPageMode();
        page.printAndExitPageMode();
        // Repeating the exit adds nothing: the expected bytes end with a single FF, since the
        // printer is already back in standard mode.
        page.printAndExitPageMode();
        assertArrayEquals(new byte[]{0x1B, 0x4C, 0x1B, 0x0C, 0x0C}, page.getBytes());
    }

    @Test
    public void barcodeAndQrCode() {
        Esc esc = new Esc();
        esc.setBarcodeHeight(80);
        // The module width asked for is 10, but 6 is what gets sent.
        esc.setBarcodeModuleWidth(10);
        esc.setBarcodeHumanReadTextLocation(Esc.BARCODE_HUMAN_READ_TEXT_BOTTOM);
        esc.addBarcode(Esc.BARCODE_CODE128, "12345");
        esc.setQrcodeModuleSize(6);
        esc.setQrcodeErrorLevel(Esc.QRCODE_ERROR_LEVEL_M);
        esc.addQrcode("abc");

        // The QR part is four GS ( k blocks: module size, error level, stored data and print. The
        // store block's length is 3 plus the data, so "abc" gives 6.
        assertArrayEquals(new byte[]{0x1D, 'h', 80, 0x1D, 'w', 6, 0x1D, 'H', 1,
                0x1D, 0x6B, 0x49, 5, '1', '2', '3', '4', '5',
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 6,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31,
                0x1D, 0x28, 0x6B, 6, 0, 0x31, 0x50, 0x30, 'a', 'b', 'c',
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30}, esc.getBytes());
    }

    @Test
    public void rasterBitmapGsV0() {
        Esc esc = new Esc();
        esc.addBitmap(leftBlack(3), false);

        // Row-major, 1 = black.
        assertArrayEquals(concat(new byte[]{0x1D, 0x76, 0x30, 0x00, 2, 0, 3, 0},
                repeat(3, 0xFF, 0x00)), esc.getBytes());
    }

    @Test
    public void columnBitmapEscStarCountsColumnsIn8And24DotModes() {
        Esc esc8 = new Esc();
        esc8.addBitmap(leftBlack(8), false, Esc.BITMAP_MODE_8_BITS);
        // One byte a column, MSB on top; a 15-unit feed after the stripe.
        assertArrayEquals(concat(new byte[]{0x1B, 0x2A, 0, 16, 0}, repeat(8, 0xFF), repeat(8, 0x00),
                new byte[]{0x1B, 0x4A, 15}), esc8.getBytes());

        Esc esc24 = new Esc();
        esc24.addBitmap(leftBlack(24), false, Esc.BITMAP_MODE_24_BITS);
        // nL nH still count 16 columns; each column is 3 bytes.
        assertArrayEquals(concat(new byte[]{0x1B, 0x2A, 32, 16, 0}, repeat(24, 0xFF), repeat(24, 0x00),
                new byte[]{0x1B, 0x4A, 47}), esc24.getBytes());
    }

    @Test
    public void doubleColorGsU0AndFlashFsQ() {
        Esc esc = new Esc();
        esc.addDoubleColorBitmap(leftBlack(2), false, Esc.BITMAP_MODE_DUAL);
        esc.setBitmapToFlash(false, leftBlack(8));
        esc.addBitmapFromFlash(1, true, false);

        assertArrayEquals(concat(new byte[]{0x1D, 0x75, 0x30, 3, 2, 0, 2, 0}, repeat(2, 0xFF, 0x00),
                // FS q: count, then width and height in units of 8 dots.
                new byte[]{0x1C, 0x71, 1, 2, 0, 1, 0}, repeat(8, 0xFF, 0x00),
                new byte[]{0x1C, 0x70, 1, 1}), esc.getBytes());
    }

    @Test
    public void cutBeepAndStatusBytes() {
        Esc esc = new Esc();
        esc.setCutterAfterPrint(Esc.CUT_MODE_FULL, 5);
        // The full cut is sent with no feed byte; the half-offset cut carries the feed of 5.
        esc.setCutterAfterPrint(Esc.CUT_MODE_HALF_OFFSET, 5);
        esc.setBeepOnPrint(3, 120);
        // The second beep argument is not sent as given: 120 is sent as 2 and 0 as 1.
        esc.setBeepOnPrint(1, 0);
        esc.getPrinterStatus();
        esc.getPrinterStatusRT(2);

        assertArrayEquals(new byte[]{0x1D, 0x56, 0, 0x1D, 0x56, 65, 5, 0x1B, 0x42, 3, 2, 0x1B, 0x42, 1, 1,
                0x0D, 0x0A, 0x1B, 0x76, 0x10, 0x04, 2}, esc.getBytes());
    }
}

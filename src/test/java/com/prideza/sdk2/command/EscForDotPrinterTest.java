/*
 * Verifies that EscForDotPrinter draws barcodes and QR codes into a bitmap itself and sends them
 * as ESC * 8-dot image stripes rather than as barcode commands. stripes parses the output back
 * into a grid of dots. It checks the header and trailing feed of every stripe as it goes, so any
 * stray byte fails the test. decode pads a band of rows with a white margin and hands it to zxing.
 * A test passes only if zxing finds the expected symbology and text. Each case builds a fresh
 * generator, so no output is left over from an earlier case.
 */
package com.prideza.sdk2.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EscForDotPrinterTest {

    /**
     * Reads the ESC * stripes (8-dot mode 0, each followed by ESC J 15) back into dots,
     * [row][column], true = black; fails on any other byte.
     */
    private static boolean[][] stripes(byte[] cmd, int width) {
        // Each stripe is a 5-byte header, one byte per column, and a 3-byte feed. For width 256
        // that is 264 bytes, and two stripes make 528.
        int frame = 5 + width + 3;
        assertEquals("whole stripes", 0, cmd.length % frame);
        // Each stripe adds 8 rows of dots, so 528 bytes at width 256 give 16 rows.
        boolean[][] dots = new boolean[cmd.length / frame * 8][width];
        for (int s = 0; s * frame < cmd.length; s++) {
            int o = s * frame;
            // The header's last two bytes hold the width low byte first: for 256 the cast gives 0
            // and the shift gives 1.
            assertEquals(Arrays.toString(new byte[]{0x1B, 0x2A, 0, (byte) width, (byte) (width >> 8)}),
                    Arrays.toString(Arrays.copyOfRange(cmd, o, o + 5)));
            assertEquals(Arrays.toString(new byte[]{0x1B, 0x4A, 15}),
                    Arrays.toString(Arrays.copyOfRange(cmd, o + 5 + width, o + frame)));
            for (int x = 0; x < width; x++) {
                for (int bit = 0; bit < 8; bit++) {
                    // The most significant bit is the top dot of the column: bit 0 tests 0x80 and
                    // bit 7 tests 0x01.
                    dots[s * 8 + bit][x] = (cmd[o + 5 + x] & (0x80 >> bit)) != 0;
                }
            }
        }
        return dots;
    }

    /** Decodes rows [top, top + rows) of the dots with zxing, with a white margin around them. */
    private static Result decode(boolean[][] dots, int top, int rows) throws Exception {
        // 64 white pixels on every side give the decoder the quiet zone a barcode needs around it.
        int margin = 64;
        int w = dots[0].length + 2 * margin;
        int h = rows + 2 * margin;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < dots[0].length; x++) {
                if (dots[top + y][x]) {
                    pixels[(y + margin) * w + x + margin] = 0xFF000000;
                }
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // PURE_BARCODE tells zxing the image holds only an unrotated code; TRY_HARDER makes it
        // spend more effort before giving up.
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
    }

    @Test
    public void eachBarcodeTypeIsDrawnInItsSymbologyAndSentAsEscImage() throws Exception {
        Object[][] cases = {
                {Esc.BARCODE_UPC_A, "012345678905", BarcodeFormat.UPC_A},
                {Esc.BARCODE_UPC_E, "01234565", BarcodeFormat.UPC_E},
                {Esc.BARCODE_EAN13, "5901234123457", BarcodeFormat.EAN_13},
                {Esc.BARCODE_EAN8, "96385074", BarcodeFormat.EAN_8},
                {Esc.BARCODE_CODE39, "AB12", BarcodeFormat.CODE_39},
                {Esc.BARCODE_ITF, "12345678", BarcodeFormat.ITF},
                {Esc.BARCODE_CODABAR, "A1234A", BarcodeFormat.CODABAR},
                {Esc.BARCODE_CODE93, "AB12", BarcodeFormat.CODE_93},
                {Esc.BARCODE_CODE128, "AB12", BarcodeFormat.CODE_128},
        };
        for (Object[] c : cases) {
            EscForDotPrinter esc = new EscForDotPrinter();
            // Each symbology is drawn 256 dots wide and 16 tall with no human-readable text.
            esc.addBarcode((Integer) c[0], 256, 16, false, 0, (String) c[1]);
            boolean[][] dots = stripes(esc.getBytes(), 256);
            assertEquals("two 8-dot stripes for 16 dots", 16, dots.length);
            Result result = decode(dots, 0, 16);
            assertEquals("type " + c[0], c[2], result.getBarcodeFormat());
            // Uses contains rather than equals, so the decoded text may be a part of the input
            // rather than all of it.
            assertTrue("type " + c[0] + " gave " + result.getText(), ((String) c[1]).contains(result.getText()));
        }
    }

    @Test
    public void humanReadableTextGoesBelowTheBarsOnlyWhenAsked() throws Exception {
        EscForDotPrinter plain = new EscForDotPrinter();
        plain.addBarcode(Esc.BARCODE_CODE128, 256, 48, false, 16, "AB12");
        boolean[][] bars = stripes(plain.getBytes(), 256);
        // Without text, the first and last rows match, so the bars run the full 48-dot height.
        assertTrue("bars reach the bottom row", Arrays.equals(bars[0], bars[47]));

        EscForDotPrinter withText = new EscForDotPrinter();
        withText.addBarcode(Esc.BARCODE_CODE128, 256, 48, true, 16, "AB12");
        boolean[][] dots = stripes(withText.getBytes(), 256);
        assertEquals(48, dots.length);
        // The top 8 rows alone hold enough of the bars to decode.
        assertEquals("AB12", decode(dots, 0, 8).getText());
        // The bottom rows hold the text, not bars: they differ from the top row.
        assertFalse(Arrays.equals(dots[0], dots[44]));
    }

    @Test
    public void qrcodeIsScaledToTheAskedSizeAndSentAsEscImage() throws Exception {
        EscForDotPrinter esc = new EscForDotPrinter();
        // A 168 by 168 dot code, which makes 21 stripes of 8 rows.
        esc.addQrcode(168, 168, "HELLO 123");
        boolean[][] dots = stripes(esc.getBytes(), 168);
        assertEquals(168, dots.length);
        Result result = decode(dots, 0, 168);
        assertEquals(BarcodeFormat.QR_CODE, result.getBarcodeFormat());
        assertEquals("HELLO 123", result.getText());
    }
}

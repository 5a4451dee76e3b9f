package com.prideza.sdk2.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prideza.sdk2.util.ZLibUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TsplTest {

    private static String latin1(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    private static byte[] bytes(String latin1) {
        return latin1.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A width x height bitmap whose row y is black in its first blackDots(y) columns. */
    private static Bitmap stripes(int width, int height, java.util.function.IntUnaryOperator blackDots) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = x < blackDots.applyAsInt(y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    @Test
    public void labelSetupTextBarcodeAndQrCode() {
        Tspl tspl = new Tspl(40, 30, 2);
        tspl.addDensity(8);
        tspl.addSpeed(4);
        tspl.addDirection(true, false);
        tspl.addReference(10, 20);
        tspl.addCls();
        tspl.addText(10, 20, Tspl.FONT_TSS24, Tspl.ROTATION_90, 1, 2, "价格");
        tspl.add1DBarcode(10, 60, Tspl.BARCODE_CODE_128, 50, true, Tspl.ROTATION_0, "A1");
        tspl.add1DBarcode(10, 60, Tspl.BARCODE_CODE_39, 50, false, Tspl.ROTATION_180, 1, 3, "B2");
        tspl.addQRCode(100, 100, Tspl.BARCODE_ERROR_LEVEL_MEDIUM, 4, Tspl.ROTATION_0, "hi");
        tspl.addPrint(1, 2);

        String expected = "SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDENSITY 8\r\nSPEED 4\r\n"
                + "DIRECTION 1,0\r\nREFERENCE 10,20\r\nCLS\r\n"
                + "TEXT 10,20,\"TSS24.BF2\",90,1,2,\"价格\"\r\n"
                + "BARCODE 10,60,\"128\",50,1,0,2,2,\"A1\"\r\n"
                + "BARCODE 10,60,\"39\",50,0,180,1,3,\"B2\"\r\n"
                + "QRCODE 100,100,M,4,A,0,\"hi\"\r\n"
                + "PRINT 1,2\r\n";
        // Text reaches the printer as GB18030.
        assertArrayEquals(expected.getBytes(Charset.forName("GB18030")), tspl.getBytes());
    }

    @Test
    public void textByBitmapIsAnOrModeBitmapWithBlackDots() {
        Tspl tspl = new Tspl();
        tspl.addTextByBitmap(5, 6, 2, 24, "HI", null);

        String sent = latin1(tspl.getBytes());
        String[] head = sent.substring(0, sent.indexOf(",1,") + 3).split(",");
        assertEquals("BITMAP 5", head[0]);
        assertEquals("6", head[1]);
        int rowBytes = Integer.parseInt(head[2]);
        int rows = Integer.parseInt(head[3]);
        byte[] dots = bytes(sent.substring(sent.indexOf(",1,") + 3, sent.length() - 2));
        assertEquals(rowBytes * rows, dots.length);
        // Mode 1 (OR) data: 0 bits are black. The glyphs leave some; the margins stay white.
        int black = 0;
        for (byte b : dots) {
            black += 8 - Integer.bitCount(b & 0xFF);
        }
        assertTrue(black > 20 && black < dots.length * 8 / 2);
        assertTrue(sent.endsWith("\r\n"));
    }

    @Test
    public void textByBitmapKeepsDescenders() {
        Tspl tspl = new Tspl();
        tspl.addTextByBitmap(0, 0, 1, 100, "gjpqy", null);

        String sent = latin1(tspl.getBytes());
        String[] head = sent.substring(0, sent.indexOf(",1,") + 3).split(",");
        int rowBytes = Integer.parseInt(head[2]);
        byte[] dots = bytes(sent.substring(sent.indexOf(",1,") + 3, sent.length() - 2));
        // The descenders end above the bitmap's last row, which stays white (1 bits in mode 1).
        for (int i = dots.length - rowBytes; i < dots.length; i++) {
            assertEquals(0xFF, dots[i] & 0xFF);
        }
    }

    @Test
    public void plainBitmapHasZeroForBlack() {
        Tspl tspl = new Tspl();
        // 16 x 2: the top row's left 8 dots black, the bottom row white.
        tspl.addBitmap(3, 4, stripes(16, 2, y -> y == 0 ? 8 : 0), 16, Tspl.BITMAP_MODE.OVERWRITE, false);

        assertEquals("BITMAP 3,4,2,2,0,\u0000\u00FF\u00FF\u00FF\r\n", latin1(tspl.getBytes()));
    }

    @Test
    public void compressedBitmapGoesOutInOrderedParts() throws Exception {
        Tspl tspl = new Tspl();
        // 2048 dots wide gives 147456 / 2048 = 72 rows a part: 72, 72 and 56. Each part is black
        // over a different width, so a part out of place shows.
        Bitmap bitmap = stripes(2048, 200, y -> 8 * (1 + y / 72));
        tspl.addBitmap(0, 10, bitmap, 2048, Tspl.BITMAP_MODE.OVERWRITE_COMPRESS, false);

        String sent = latin1(tspl.getBytes());
        int at = 0;
        int[] heights = {72, 72, 56};
        int y = 10;
        for (int part = 0; part < 3; part++) {
            String head = "BITMAP 0," + y + ",256," + heights[part] + ",3,";
            assertEquals(head, sent.substring(at, at + head.length()));
            at += head.length();
            int comma = sent.indexOf(',', at);
            int length = Integer.parseInt(sent.substring(at, comma));
            byte[] zlib = bytes(sent.substring(comma + 1, comma + 1 + length));
            // Mode 3 data: 1 bits are black.
            byte[] expected = new byte[256 * heights[part]];
            for (int row = 0; row < heights[part]; row++) {
                Arrays.fill(expected, row * 256, row * 256 + part + 1, (byte) 0xFF);
            }
            assertArrayEquals(expected, ZLibUtils.unCompress(zlib, 1 << 20));
            assertEquals("\r\n", sent.substring(comma + 1 + length, comma + 3 + length));
            at = comma + 3 + length;
            y += heights[part];
        }
        assertEquals(sent.length(), at);
    }

    @Test
    public void downloadBmpWritesABmpFile() {
        Tspl tspl = new Tspl();
        tspl.addDownloadBMP(stripes(16, 2, y -> y == 0 ? 8 : 0), "LOGO.BMP", 16);

        byte[] sent = tspl.getBytes();
        String head = "DOWNLOAD \"LOGO.BMP\",58,";
        assertEquals(head, latin1(Arrays.copyOf(sent, head.length())));
        assertEquals(head.length() + 58 + 2, sent.length);
        ByteBuffer bmp = ByteBuffer.wrap(sent, head.length(), 58).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals('B', bmp.get());
        assertEquals('M', bmp.get());
        assertEquals(58, bmp.getInt());
        bmp.getInt();
        assertEquals(54, bmp.getInt());
        assertEquals(40, bmp.getInt());
        assertEquals(16, bmp.getInt());
        assertEquals(2, bmp.getInt());
        assertEquals(1, bmp.getShort());
        assertEquals(1, bmp.getShort());
        assertEquals(0, bmp.getInt());
        assertEquals(4, bmp.getInt());
        // 1 bit per dot, 0 = black: one 0x00 byte for the black half-row, the rest white.
        byte[] dots = Arrays.copyOfRange(sent, head.length() + 54, head.length() + 58);
        // Rows run bottom-up: the white bottom row first, then the top row.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF}, dots);
        Arrays.sort(dots);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00}, dots);
        assertEquals("\r\n", latin1(Arrays.copyOfRange(sent, sent.length - 2, sent.length)));
    }

    @Test
    public void statusVersionAndColourCommands() {
        assertArrayEquals(new byte[]{0x0D, 0x0A, 0x1B, '!', '?'}, Tspl.getPrinterStatusBytes());

        Tspl tspl = new Tspl();
        tspl.addQueryPrinterStatus();
        tspl.addQueryPrinterVersion();
        tspl.addQueryPrinterModel();
        tspl.addEnableDoubleColorMode(true);
        tspl.addSetRedColorDensity(5);
        tspl.addSetBlackColorDensity(0);
        tspl.addSetPrintColor(Tspl.PRINT_COLOR_RED);
        tspl.addSetPrintColor(2);
        tspl.addSetPrintColor(Tspl.PRINT_COLOR_RED, true, 1);
        tspl.addSetPrintColor(Tspl.PRINT_COLOR_BLACK, false, 0);

        assertEquals("\u001B!?\r\nVERSION\r\n~!T\r\n"
                        + "\u001F\u001B\u001Fb\u0005\u0001"
                        + "\u001F\u001B\u001Fb\u0006\u0007\u0001\u0003"
                        + "\u001F\u001B\u001Fb\u0006\u0007\u0000\u0001"
                        + "SET COLOR ON\r\nSET COLOR OFF\r\nSETCOLOR RED 1\r\nSETLAYER 1\r\n",
                latin1(tspl.getBytes()));
    }
}

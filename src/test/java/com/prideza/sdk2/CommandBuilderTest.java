/*
 * Feeds CommandBuilder.buildCommands synthetic bitmaps whose left half is black and compares the
 * output byte for byte with expected CPCL, ESC and ZPL streams. halfBlack makes the images, rows
 * builds the packed 1-bit raster they should encode to, and config fixes a 10 mm width with a
 * chosen language and height. A last test checks, for each of four languages, that the dithering
 * flag changes how light gray is encoded.
 */
package com.prideza.sdk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PaperType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * CommandBuilder's Cpcl, EscCommand and ZPL paths that printing a small label does not take.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommandBuilderTest {

    /** 80 dots wide, the left 40 black. */
    private static Bitmap halfBlack(int height) {
        // Column is i % 80, so columns 0–39 of every row are black.
        int[] pixels = new int[80 * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 80 < 40 ? Color.BLACK : Color.WHITE;
        }
        Bitmap bitmap = Bitmap.createBitmap(80, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 80, 0, 0, 80, height);
        return bitmap;
    }

    /** Rows of 10 bytes, 1 = black: 5 black bytes, then 5 white. */
    private static byte[] rows(int height) {
        // 80 dots pack into 10 bytes per row; the first 5 bytes cover the 40 black dots.
        byte[] data = new byte[height * 10];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 10 < 5 ? 0xFF : 0x00);
        }
        return data;
    }

    private static PrinterConfig config(Instruction instruction, int heightMm) {
        PrinterConfig config = new PrinterConfig();
        config.setInstruction(instruction);
        // For this 10 mm width the expected streams give a page width of 80 dots.
        config.setSize(10, heightMm);
        return config;
    }

    private static String latin1(byte[] data) {
        // ISO-8859-1 maps every byte to one char, so binary raster data survives the string
        // comparison unchanged.
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void cpclCompressedBitmapGoesOutAsBinaryCg() {
        PrinterConfig config = config(Instruction.CPCL, 5);
        config.setCompressBitmap(true);

        // A 40-row image on a 5 mm label, one copy.
        List<Cmd> cmds = CommandBuilder.buildCommands(config, halfBlack(40), 1);

        assertEquals(1, cmds.size());
        // With compression on, the raster still goes out as plain rows inside CG: 10 bytes wide,
        // 40 rows, 400 bytes.
        assertEquals("\r\n! 0 200 200 40 1\r\nPAGE-WIDTH 80\r\nSPEED 4\r\nCENTER\r\nCG 10 40 0 0 "
                + latin1(rows(40)) + "\r\nPRINT\r\n", latin1(cmds.get(0).getBytes()));
    }

    @Test
    public void escTallImageOnContinuousPaperGoesOutIn100RowRasters() {
        PrinterConfig config = config(Instruction.ESC, 100);
        config.setPaperType(PaperType.PAPER_TYPE_CONTINUOUS);

        // 800 rows, two copies.
        List<Cmd> cmds = CommandBuilder.buildCommands(config, halfBlack(800), 2);

        // One EscCommand, listed once per copy.
        assertEquals(2, cmds.size());
        assertSame(cmds.get(0), cmds.get(1));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // A six-byte preamble comes first, then each slice. Each slice carries the raster-image
        // command with little-endian width in bytes (10, 0) and height in rows (100, 0).
        expected.write(new byte[]{0x1B, 0x40, 0x1B, 0x61, 0x01, 0x0A}, 0, 6);
        // 800 rows in slices of 100 gives 8 slices of 1000 bytes each.
        for (int slice = 0; slice < 8; slice++) {
            expected.write(new byte[]{0x1D, 0x76, 0x30, 0x00, 10, 0, 100, 0}, 0, 8);
            expected.write(rows(100), 0, 1000);
        }
        assertArrayEquals(expected.toByteArray(), cmds.get(0).getBytes());
    }

    @Test
    public void zplTallImageOnContinuousPaperStacksItsSlicesInOneLabel() {
        PrinterConfig config = config(Instruction.ZPL, 100);
        config.setPaperType(PaperType.PAPER_TYPE_CONTINUOUS);
        config.setTearMode(com.prideza.sdk2.model.TearMode.CUT);

        List<Cmd> cmds = CommandBuilder.buildCommands(config, halfBlack(800), 3);

        // A setup command, then one command holding the whole image.
        assertEquals(2, cmds.size());
        String setup = latin1(cmds.get(0).getBytes());
        assertTrue(setup, setup.startsWith("^XA^CD,"));
        // ^PW80 and ^LL800 match the bitmap's 80 dots by 800 rows.
        assertTrue(setup, setup.endsWith("^PW80^LL800^FS^MD8^LS0^FS^LT0^FS^PR4^MTD^MMU^MNN,0^FS"));
        String image = latin1(cmds.get(1).getBytes());
        // The caret is escaped because split takes a regular expression.
        String[] fields = image.split("\\^FO");
        // An empty piece before the first ^FO, a lone ^FO0,0, then five 144-row slices and one of 80.
        assertEquals(8, fields.length);
        assertEquals("0,0", fields[1]);
        String hexRow = "ffffffffff0000000000";
        for (int i = 0; i < 6; i++) {
            // Five slices of 144 cover 720 rows, leaving 80. Each slice is placed at y = i·144,
            // states rows·10 bytes twice and 10 bytes per row, and is written as hex.
            int rows = i < 5 ? 144 : 80;
            String field = "0," + (i * 144) + "^GFA," + (rows * 10) + "," + (rows * 10) + ",10,"
                    + String.join("", java.util.Collections.nCopies(rows, hexRow)) + "^FS";
            // Only the last slice carries the closing ^PQ with the copy count 3 and ^XZ.
            assertEquals(i < 5 ? field : field + "^PQ3,0,0,N^XZ", fields[i + 2]);
        }
    }

    /** The bytes of the last command, the one that carries the image. */
    private static byte[] image(PrinterConfig config, Bitmap bitmap) {
        // The last command is taken because the setup commands come before the image.
        List<Cmd> cmds = CommandBuilder.buildCommands(config, bitmap, 1);
        return cmds.get(cmds.size() - 1).getBytes();
    }

    @Test
    public void everyLanguageDithersWhenTheConfigAsks() {
        // Light gray is white to a plain threshold; dithering turns part of it black.
        Bitmap gray = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.rgb(140, 140, 140));
        Bitmap white = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        for (Instruction instruction : new Instruction[]{Instruction.ESC, Instruction.TSC, Instruction.CPCL, Instruction.ZPL}) {
            PrinterConfig config = config(instruction, 5);
            // Without dithering, gray 140 thresholds to white, so its bytes equal those of the
            // white image.
            assertArrayEquals(instruction.toString(), image(config, white), image(config, gray));
            config.setBitmapShake(true);
            // With setBitmapShake on, part of the gray turns black and the bytes differ.
            assertFalse(instruction.toString(), Arrays.equals(image(config, white), image(config, gray)));
        }
    }
}

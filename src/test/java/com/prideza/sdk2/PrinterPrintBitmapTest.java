package com.prideza.sdk2;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prideza.sdk2.model.Dpi;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PaperType;
import com.prideza.sdk2.model.TearMode;
import com.prideza.sdk2.util.ZLibUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Printer.print(Bitmap, copies, PrinterConfig) over Wi-Fi to the stand-in printer, once per
 * command language. The bitmap's left half is black and its right half white.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterPrintBitmapTest {
    /**
     * Per-test listener; setUp's connect waits until its printer field is set, and the tests print
     * through that printer.
     */
    private final RecordingListener listener = new RecordingListener();
    private StandInPrinter standIn;

    /**
     * startHost runs before connecting so the manifest's content provider exists before the SDK is
     * used.
     */
    @Before
    public void setUp() throws Exception {
        StandInPrinter.startHost();
        standIn = new StandInPrinter();
        standIn.connect(listener);
    }

    /**
     * Listener removal is called on the Printer class, so registrations would otherwise carry into
     * the next test.
     */
    @After
    public void tearDown() throws Exception {
        if (listener.printer != null) {
            listener.printer.disconnect();
        }
        Printer.removeAllConnectionListener();
        standIn.close();
    }

    /** Left half black, right half white. */
    private static Bitmap halfBlack(int width, int height) {
        // With 80 pixels per row, x below 40 is black, so each row packs into 10 bytes whose first
        // 5 are black.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, x < width / 2 ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /** Rows of rowBytes bytes: blackBytes of black, then white; black is 1 or 0 as told. */
    private static byte[] rows(int height, int rowBytes, int blackBytes, boolean blackIsOne) {
        // Example: height 40, rowBytes 10, blackBytes 5 gives 400 bytes, where i % 10 of 0 to 4 is
        // black. Those bytes are 0x00 when blackIsOne is false and 0xFF when it is true.
        byte[] data = new byte[height * rowBytes];
        for (int i = 0; i < data.length; i++) {
            boolean black = i % rowBytes < blackBytes;
            data[i] = (byte) (black == blackIsOne ? 0xFF : 0x00);
        }
        return data;
    }

    private static byte[] concat(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            // ISO-8859-1 maps each char to one byte, so command text becomes exactly its bytes.
            // Any part that is not a String must be a byte[], or the cast throws.
            byte[] b = part instanceof String ? ((String) part).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) part;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private static String latin1(byte[] data) {
        // ISO-8859-1 maps all 256 byte values to chars and back, so zlib data cut out of this text
        // can be turned back into bytes unchanged.
        return new String(data, StandardCharsets.ISO_8859_1);
    }


    /** Prints, waits until the stand-in holds as many bytes as were returned, and checks both agree. */
    private byte[] print(Bitmap bitmap, int copies, PrinterConfig config) throws Exception {
        byte[] returned = listener.printer.print(bitmap, copies, config);
        // Waits up to 5000 ms for at least as many bytes as print returned, then requires the
        // received bytes to equal them exactly, not just to start with them.
        waitFor(() -> standIn.received().length >= returned.length, 5000);
        assertArrayEquals(returned, standIn.received());
        return returned;
    }

    @Test
    public void tsplLabelWithGapTearAndCopies() throws Exception {
        PrinterConfig config = new PrinterConfig();
        config.setInstruction(Instruction.TSC);
        config.setSize(10, 5);

        // 80 x 40 pixels on a 10 x 5 mm label is 8 dots per mm. The BITMAP fields 10 and 40 are
        // the row width in bytes and the row count.
        byte[] sent = print(halfBlack(80, 40), 2, config);

        // TSPL BITMAP mode 0: 0 is a black dot.
        assertArrayEquals(concat("SIZE 10 mm,5 mm\r\nCLS\r\nDENSITY 8\r\nSPEED 4.0\r\n"
                        + "GAP 2 mm,0 mm\r\nREFERENCE 0,0\r\n"
                        + "SET TEAR ON\r\nSET PEEL OFF\r\nSET CUTTER OFF\r\nBITMAP 0,0,10,40,0,",
                rows(40, 10, 5, false), "\r\nPRINT 2\r\n"), sent);
    }

    @Test
    public void tsplTallImageOnContinuousPaperGoesOutInCompressedSlices() throws Exception {
        PrinterConfig config = new PrinterConfig();
        config.setInstruction(Instruction.TSC);
        config.setSize(10, 100);
        config.setPaperType(PaperType.PAPER_TYPE_CONTINUOUS);
        config.setTearMode(TearMode.CUT);
        config.setCompressBitmap(true);

        // 80 x 800 pixels is 100 mm at 8 dots per mm, the height set on the config.
        String sent = latin1(print(halfBlack(80, 800), 3, config));

        // 800 rows in 144-row slices: five of 144 and one of 80, each its own label printed once,
        // and the six labels go out once for each of the three copies.
        String[] labels = sent.split("PRINT 1\r\n", -1);
        assertEquals(19, labels.length);
        assertEquals("", labels[18]);
        // Piece 12 is the first slice of the third copy, so each copy repeats the slice sequence
        // byte for byte.
        assertEquals(labels[0], labels[12]);
        // 144 rows at 8 dots per mm is 18 mm. Only the first slice carries the full setup with SET
        // CUTTER OFF.
        assertTrue(labels[0].startsWith("SIZE 10 mm,18 mm\r\nCLS\r\nGAP 0 mm,0 mm\r\nDENSITY 8\r\n"
                + "REFERENCE 0,0\r\nSET CUTTER OFF\r\nSET TEAR OFF\r\nSET PEEL OFF\r\nSPEED 4.0\r\n"));
        // The last slice is 80 rows, or 10 mm. It is the one that carries SET CUTTER 1, so the cut
        // comes after the whole image.
        assertTrue(labels[5].startsWith("SIZE 10 mm,10 mm\r\nCLS\r\nREFERENCE 0,0\r\n"
                + "SET TEAR OFF\r\nSET PEEL OFF\r\nSET CUTTER 1\r\n"));
        for (int i = 0; i < 6; i++) {
            int rows = i < 5 ? 144 : 80;
            String head = "BITMAP 0,0,10," + rows + ",3,";
            // Each slice is parsed as BITMAP header, decimal byte count, comma, then exactly that
            // many zlib bytes, and finally CRLF.
            int at = labels[i].indexOf(head) + head.length();
            int comma = labels[i].indexOf(',', at);
            int length = Integer.parseInt(labels[i].substring(at, comma));
            byte[] zlib = labels[i].substring(comma + 1, comma + 1 + length).getBytes(StandardCharsets.ISO_8859_1);
            // Mode 3 carries zlib data with 1 = black.
            assertArrayEquals(rows(rows, 10, 5, true), ZLibUtils.unCompress(zlib, 1 << 20));
            // Nothing may follow the counted zlib bytes except CRLF, which checks that the count
            // matches the payload.
            assertEquals("\r\n", labels[i].substring(comma + 1 + length));
        }
    }

    @Test
    public void escReceiptOnBlackLinePaperWithCutAndBeep() throws Exception {
        PrinterConfig config = new PrinterConfig();
        config.setInstruction(Instruction.ESC);
        config.setSize(10, 5);
        config.setPaperType(PaperType.PAPER_TYPE_BLACK_LINE);
        config.setTearMode(TearMode.CUT);
        config.setBeep(true);

        byte[] sent = print(halfBlack(80, 40), 2, config);

        // One copy is a fixed command prefix, the raster with 1 as black, and a fixed trailer. The
        // prefix's 10, 0, 40, 0 match the 10-byte rows and the 40 rows.
        byte[] one = concat(new byte[]{0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1D, 0x0C,
                        0x1D, 0x76, 0x30, 0x00, 10, 0, 40, 0},
                rows(40, 10, 5, true),
                new byte[]{0x1D, 0x56, 0x41, 0x00, 0x1B, 0x42, 0x32, 0x0A});
        // Two copies are the single-copy block sent twice, back to back.
        assertArrayEquals(concat(one, one), sent);
    }

    @Test
    public void cpclLabelAt300DpiRotated() throws Exception {
        PrinterConfig config = new PrinterConfig();
        config.setInstruction(Instruction.CPCL);
        config.setSize(10, 5);
        config.setDpi(Dpi.DPI_300);
        config.setRotation(180);
        config.setBeep(true);

        String sent = latin1(print(halfBlack(120, 60), 2, config));

        // 10 x 5 mm at 12 dots/mm; turned 180 degrees, so the black half is on the right.
        StringBuilder hex = new StringBuilder();
        for (int y = 0; y < 60; y++) {
            // Each 15-byte row after the turn has 60 white pixels and then 60 black ones: 7 zero
            // bytes, one 0x0F byte holding 4 white and 4 black bits, then 7 0xFF bytes.
            hex.append("000000000000000F").append("FFFFFFFFFFFFFF");
        }
        // The header's 60 is the height in dots, and its trailing 2 matches the copies argument.
        // EG carries 15 bytes per row and 60 rows as hex text.
        assertEquals("\r\n! 0 300 300 60 2\r\nPAGE-WIDTH 120\r\nSPEED 4\r\nBEEP 100\r\nCENTER\r\n"
                + "EG 15 60 0 0 " + hex + "\r\nPRINT\r\n", sent);
    }

    @Test
    public void zplLabelWithZ64Bitmap() throws Exception {
        PrinterConfig config = new PrinterConfig();
        config.setInstruction(Instruction.ZPL);
        config.setSize(10, 5);
        config.setCompressBitmap(true);

        String sent = latin1(print(halfBlack(80, 40), 2, config));

        String setup = "^XA^CD,^MCY^CVN^CF0,30,40^PMN^PON^MUD^PW80^LL40^FS^MD8^LS0^FS^LT0^FS^PR4^MTD^MMT~TA020^MNY,2^FS";
        assertTrue(sent, sent.startsWith(setup + "^FO0,0^GFA,"));
        assertTrue(sent, sent.endsWith("^FS\r\n^PQ2,0,0,N^XZ"));
        // Cuts the graphic field out from between the fixed setup prefix and the ^FS / ^PQ
        // trailer.
        String field = sent.substring(setup.length() + "^FO0,0^GFA,".length(), sent.indexOf("^FS\r\n^PQ"));
        // A limit of 4 keeps the Z64 payload whole even if it contains commas. Part 1 is the total
        // byte count (40 rows x 10 = 400) and part 2 is the bytes per row.
        String[] parts = field.split(",", 4);
        assertEquals("400", parts[1]);
        assertEquals("10", parts[2]);
        // The payload splits on colons as empty, "Z64", Base64 data, and a four-digit uppercase
        // hex trailer.
        String[] z64 = parts[3].split(":");
        assertEquals("Z64", z64[1]);
        assertTrue(z64[3], z64[3].matches("[0-9A-F]{4}"));
        // The MIME decoder tolerates line breaks in the Base64 text. The zlib data inflates to the
        // raster with 1 as black.
        assertArrayEquals(rows(40, 10, 5, true), ZLibUtils.unCompress(Base64.getMimeDecoder().decode(z64[2]), 1 << 20));
    }
}

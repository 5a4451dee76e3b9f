package com.prideza.sdk2.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prideza.sdk2.command.zpl.BitmapDataFormat;
import com.prideza.sdk2.command.zpl.Code128Mode;
import com.prideza.sdk2.command.zpl.ErrorLevel;
import com.prideza.sdk2.command.zpl.MemoryDevice;
import com.prideza.sdk2.command.zpl.ParityMode;
import com.prideza.sdk2.command.zpl.Rotation;
import com.prideza.sdk2.command.zpl.SpecialSysbol;
import com.prideza.sdk2.command.zpl.TextJustification;
import com.prideza.sdk2.command.zpl.ZFile;
import com.prideza.sdk2.command.zpl.ZFileType;
import com.prideza.sdk2.util.ZLibUtils;
import com.prideza.sdk2.util.ZplCompressUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZplTest {

    private static String latin1(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /** 16 x 2: the left 8 dots of each row black. */
    private static Bitmap leftBlack() {
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 16; x++) {
                bitmap.setPixel(x, y, x < 8 ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void formatTextAndBarcodesWithTheirTokens() {
        Zpl zpl = new Zpl();
        zpl.pageBegin()
                .setCommandFormatDelimiter((byte) ';')
                .moveTo(10, 20)
                .setDefaultFont('0', 30, 20)
                .setFont('A', Rotation.ROTATE_90, 30, 20)
                .addTextBlock(400, 2, 0, TextJustification.CENTER, 0)
                .addText("价格")
                .addBarcode128(Rotation.ROTATE_90, 50, true, false, false, Code128Mode.AUTO, "123")
                .addBarcodeQRCODE(true, 5, ErrorLevel.HIGH, 7, "qr")
                .addBarcodeMsi(Rotation.ROTATE_270, 40, true, false, false, ParityMode.MOD_10, "9")
                .setPrintCount(2)
                .pageEnd();

        // ^CD names the delimiter character, which the later commands then use.
        assertArrayEquals(("^XA^CD;^FO10;20^CF0;30;20^AAR;30;20^FB400;2;0;C;0^FD价格^FS^BCR;50;Y;N;N;A^FD123^FS"
                        + "^BQN;2;5;H;7^FDqr^FS^BMB;B;40;Y;N;N^FD9^FS^PQ2;0;0;N^XZ")
                        .getBytes(Charset.forName("GB18030")), zpl.getBytes());

        Zpl symbols = new Zpl();
        symbols.addTextSpecialSysbol(Rotation.ROTATE_90, 30, 20, SpecialSysbol.COPYRIGHT)
                .addTextReverseColor("ab")
                .setFactoryInternetParameter();
        assertEquals("^GSR,30,20^FDB^FS^FR^FDab^FS^JUN", latin1(symbols.getBytes()));
    }

    @Test
    public void changedFormatPrefixIsAnnouncedWithTheOldOne() {
        Zpl zpl = new Zpl();
        zpl.setCommandFormatPrefix((byte) '$').pageBegin();

        assertEquals("^CC$$XA", latin1(zpl.getBytes()));
    }

    @Test
    public void graphicFieldInBinaryAndHex() {
        Zpl zpl = new Zpl();
        zpl.addBitmap(leftBlack(), BitmapDataFormat.BINARY, false);
        zpl.addBitmap(leftBlack(), BitmapDataFormat.ASCII, false);

        assertEquals("^GFB,4,4,2,\u00FF\u0000\u00FF\u0000^FS^GFA,4,4,2,ff00ff00^FS", latin1(zpl.getBytes()));
        // Run-length hex rows: a row equal to the one before it is a lone ':'.
        assertEquals("HFH0::", ZplCompressUtil.zip("FF00FF00FF00", 4));
        assertEquals("FF00FF00FF00", ZplCompressUtil.unzip("HFH0::", 4));
    }

    @Test
    public void graphicFieldInZ64CarriesZlibDataAndItsCrc() throws Exception {
        Zpl zpl = new Zpl();
        zpl.addBitmap(leftBlack(), BitmapDataFormat.COMPRESS, false);

        String sent = latin1(zpl.getBytes());
        assertTrue(sent, sent.startsWith("^GFA,"));
        assertTrue(sent, sent.endsWith("^FS\r\n"));
        String[] fields = sent.substring(5, sent.length() - 5).split(",", 4);
        assertEquals("4", fields[1]);
        assertEquals("2", fields[2]);
        String[] z64 = fields[3].split(":");
        assertEquals("Z64", z64[1]);
        Inflater inflater = new Inflater();
        inflater.setInput(Base64.getMimeDecoder().decode(z64[2]));
        byte[] dots = new byte[8];
        assertEquals(4, inflater.inflate(dots));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0, (byte) 0xFF, 0, 0, 0, 0, 0}, dots);
        byte[] text = z64[2].getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(String.format("%04X", ZplCompressUtil.crc16Xmodem(text, 0, text.length) & 0xFFFF), z64[3]);
        // CRC-16/XMODEM check value
        byte[] check = "123456789".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(0x31C3, ZplCompressUtil.crc16Xmodem(check, 0, check.length) & 0xFFFF);
    }

    @Test
    public void zlibRestoresDataThatDoesNotShrinkAndRefusesATooSmallBuffer() throws Exception {
        byte[] noise = new byte[200];
        new java.util.Random(1).nextBytes(noise);
        byte[] packed = ZLibUtils.zLib(noise);
        assertTrue(packed.length > noise.length);
        assertArrayEquals(noise, ZLibUtils.unCompress(packed, noise.length));
        assertNull(ZLibUtils.compress(noise, 9, 100));
    }

    @Test
    public void storedFilesAreNamedDeviceNameAndType() {
        ZFile logo = new ZFile(MemoryDevice.DRAM, "LOGO", ZFileType.PICTURE);
        ZFile copy = new ZFile(MemoryDevice.FLASH, "LOGO", ZFileType.PICTURE);
        Zpl zpl = new Zpl();
        zpl.addBitmap(logo).moveFile(logo, copy).getUploadedPicture(copy);

        String expected = "^IMR:LOGO.GRF^FS^TOR:LOGO.GRF,E:LOGO.GRF^IDR:LOGO.GRF^HGE:LOGO.GRF";
        assertEquals(expected, latin1(zpl.getBytes()));
        // A file of the wrong type is refused before anything is written.
        assertThrows(IllegalArgumentException.class,
                () -> zpl.getUploadedZpl(new ZFile(MemoryDevice.DRAM, "F", ZFileType.PNG)));
        assertEquals(expected, latin1(zpl.getBytes()));
    }
}

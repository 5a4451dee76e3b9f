package com.prideza.sdk2.command.custom;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prideza.sdk2.Printer;
import com.prideza.sdk2.RecordingListener;
import com.prideza.sdk2.StandInPrinter;
import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.command.custom.bean.xq01.DeviceInfo;
import com.prideza.sdk2.command.custom.bean.xq01.PrintState;
import com.prideza.sdk2.command.custom.bean.xq01.RespKeyAction;
import com.prideza.sdk2.util.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XQ01CmdTest {
    /** What the XQ01 answers to the handshake. */
    private static final byte[] XQ01_REPLY = HexUtil.bytes("1F 55 03 00 08 00 00 00 09 BA 74 CC 22");

    /** 0D 0A, 1F 55 01, length (cmd + payload + 4), cmd, payload, checksum of 01..payload. */
    private static byte[] frame(XQ01Cmd xq, int cmd, int... payload) {
        // Each int is narrowed to its low 8 bits, so a two-byte value such as 0x0102 must be
        // passed as the separate bytes 0x01 and 0x02.
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        return frame(xq, cmd, bytes);
    }

    /**
     * For command 0x07 with no payload, len is 5 and body is 01 00 05 07, followed by the four
     * checksum bytes.
     */
    private static byte[] frame(XQ01Cmd xq, int cmd, byte[] payload) {
        int len = payload.length + 5;
        byte[] body = new byte[4 + payload.length];
        body[0] = 0x01;
        // The length goes out big-endian in two bytes; a 624-byte bitmap payload gives 629, which
        // is 02 75.
        body[1] = (byte) (len >> 8);
        body[2] = (byte) len;
        body[3] = (byte) cmd;
        System.arraycopy(payload, 0, body, 4, payload.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x0D);
        out.write(0x0A);
        out.write(0x1F);
        out.write(0x55);
        out.write(body, 0, body.length);
        // The checksum covers body only, from the 0x01 onward, and never the 0D 0A 1F 55 lead-in.
        out.write(xq.flash_crc32_ret(body), 0, 4);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /**
     * Some builders append this after their frame, such as useModel and the restore commands, and
     * others do not, such as addSetKeyCmd, so expectations add it explicitly.
     */
    private static final byte[] CRLF = {0x0D, 0x0A};

    @Test
    public void handshakeThroughThePrinterRecognizesTheXq01() throws Exception {
        StandInPrinter.startHost();
        XQ01Cmd xq = new XQ01Cmd();
        AtomicReference<byte[]> reply = new AtomicReference<>();
        RecordingListener listener = new RecordingListener();
        try (StandInPrinter standIn = new StandInPrinter()) {
            standIn.answer(xq.getHandshakeCmd(), XQ01_REPLY);
            standIn.connect(listener);
            try {
                // compareAndSet keeps only the first reply if the callback runs more than once.
                listener.printer.print(xq.getHandshakeCmd(), 3000, r -> reply.compareAndSet(null, r));
                waitFor(() -> reply.get() != null, 5000);
            } finally {
                // Printer.removeAllConnectionListener clears static state, so the finally block
                // also runs it when the wait times out.
                listener.printer.disconnect();
                Printer.removeAllConnectionListener();
            }
            // On the wire the handshake has the same layout as frame, without the leading 0D 0A.
            assertArrayEquals(HexUtil.bytes("1F 55 01 00 05 09 C8 4B 7E 73"), standIn.received());
        }
        assertTrue(xq.recognizePrinter(reply.get()));
        assertArrayEquals(new byte[]{0x09, 0x00}, xq.parseRespCmd(reply.get()));
    }

    @Test
    public void replyChecksRejectOtherPrinters() {
        XQ01Cmd xq = new XQ01Cmd();
        byte[] badSum = XQ01_REPLY.clone();
        // Flipping one bit of the last checksum byte must be enough to make the reply fail.
        badSum[12] ^= 1;
        byte[] badHead = XQ01_REPLY.clone();
        badHead[2] = 0x04;
        assertFalse(xq.recognizePrinter(badSum));
        // A valid reply followed by extra bytes is also rejected, so the length must match
        // exactly.
        assertFalse(xq.recognizePrinter(concat(XQ01_REPLY, CRLF)));
        assertFalse(xq.recognizePrinter(null));
        // Both a checksum failure and a wrong header byte fall back to FF FF.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, xq.parseRespCmd(badSum));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, xq.parseRespCmd(badHead));
    }

    @Test
    public void flashCrcMatchesThePrintersChecksums() {
        XQ01Cmd xq = new XQ01Cmd();
        // The printer's own reply and the fixed handshake carry these checksums.
        assertArrayEquals(HexUtil.bytes("BA 74 CC 22"), xq.flash_crc32_ret(HexUtil.bytes("03 00 08 00 00 00 09")));
        assertArrayEquals(HexUtil.bytes("C8 4B 7E 73"), xq.flash_crc32_ret(HexUtil.bytes("01 00 05 09")));
        // Each call starts from a fresh register, whatever ran before.
        xq.flash_crc32_ret(HexUtil.bytes("FF FE 80"));
        assertArrayEquals(HexUtil.bytes("FA CA 6F C6"), xq.flash_crc32_ret(HexUtil.bytes("01 00 06 15 01")));
    }

    @Test
    public void keyTimeAndCalibrationCommandsAreChecksummedFrames() {
        XQ01Cmd xq = new XQ01Cmd();
        // The first two arguments share one byte as high and low nibbles (2 and 3 give 0x23), the
        // third is sent big-endian, and the fourth is sent as one byte.
        xq.addSetKeyCmd(2, 3, 0x0102, 4);
        assertArrayEquals(frame(xq, 0x03, 0x23, 0x01, 0x02, 0x04), xq.getBytes());

        xq = new XQ01Cmd();
        xq.addSetTimeFormatCmd(3);
        xq.restoreKeyCmd();
        assertArrayEquals(concat(frame(xq, 0x02, 3), frame(xq, 0x07)), xq.getBytes());

        Calendar c = Calendar.getInstance();
        c.clear();
        // c.clear() zeroes the milliseconds. September is month 8 in Calendar but is sent as 9,
        // and the year is sent as 24.
        c.set(2024, Calendar.SEPTEMBER, 24, 13, 5, 9);
        xq = new XQ01Cmd();
        xq.addCalibrationTimeCmd(c.getTime());
        // true is sent as payload 1 and false as payload 2.
        xq.confirmCalibrationTimeCmd(true);
        xq.confirmCalibrationTimeCmd(false);
        assertArrayEquals(concat(frame(xq, 0x04, 24, 9, 24, 13, 5, 9),
                frame(xq, 0x05, 1), frame(xq, 0x05, 2)), xq.getBytes());
    }

    @Test
    public void fixedFramesCarryTheirOwnChecksums() {
        XQ01Cmd xq = new XQ01Cmd();
        // m is a new instance each time, so its queue holds one frame; xq only supplies the
        // checksum function.
        for (int model = 1; model <= 3; model++) {
            XQ01Cmd m = new XQ01Cmd();
            m.useModel(model);
            assertArrayEquals("model " + model, concat(frame(xq, 0x0A, model), CRLF), m.getBytes());
        }
        XQ01Cmd fixed = new XQ01Cmd();
        fixed.restoreDefaultDeadline();
        fixed.restoreDefaultStartTime();
        fixed.restoreDefaultEndTime();
        fixed.deletePrintMemory();
        // true is sent as 0 and false as 1.
        fixed.switchPrintMemory(true);
        fixed.switchPrintMemory(false);
        // SetType.both yields two frames, 0x12 and 0x13, each carrying 4, with a single CRLF after
        // the second.
        fixed.setTimeFormat(XQ01Cmd.DateFormat.YMDH, XQ01Cmd.SetType.both);
        assertArrayEquals(concat(frame(xq, 0x0E), CRLF, frame(xq, 0x0F), CRLF, frame(xq, 0x10), CRLF,
                frame(xq, 0x14), CRLF, frame(xq, 0x15, 0), CRLF, frame(xq, 0x15, 1), CRLF,
                frame(xq, 0x12, 4), frame(xq, 0x13, 4), CRLF), fixed.getBytes());
    }

    @Test
    public void bitmapFramesPackBlackAsOneBits() {
        XQ01Cmd xq = new XQ01Cmd();
        // 208 dots per row pack into 26 bytes, most significant bit first, so dots 0 to 7 of row 0
        // fill byte 0 with FF. Dot 207 of row 23 is bit 0 of the last byte.
        Bitmap sign = Bitmap.createBitmap(208, 24, Bitmap.Config.ARGB_8888);
        sign.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            sign.setPixel(x, 0, Color.BLACK);
        }
        sign.setPixel(207, 23, Color.BLACK);
        xq.addSignOrRemarkCmd(sign);
        byte[] dots = new byte[26 * 24];
        dots[0] = (byte) 0xFF;
        dots[dots.length - 1] = 0x01;
        assertArrayEquals(frame(xq, 0x01, dots), xq.getBytes());

        // Transparent pixels print nothing; other sizes queue nothing.
        XQ01Cmd restore = new XQ01Cmd();
        restore.restoreDefaultMode();
        restore.addDeadlineCmd(sign);
        restore.addStartTimeCmd(Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888));
        // Together the three calls produce exactly one 0x01 frame with 624 zero bytes.
        assertArrayEquals(frame(xq, 0x01, new byte[26 * 24]), restore.getBytes());
    }

    @Test
    public void queriesAreSentAsTheirTexts() {
        XQ01Cmd xq = new XQ01Cmd();
        xq.queryKeyAction(2);
        xq.queryDeviceInfo();
        xq.queryPrintMemory(7);
        xq.queryPrintMemory(701);
        xq.queryPrintMemoryState();
        xq.queryTimeSeparator();
        xq.queryTimeFormat(XQ01Cmd.SetType.print);
        xq.queryTimeFormat(XQ01Cmd.SetType.screen);
        // Each query is US-ASCII text wrapped in CRLF on both sides. The number 7 is zero-padded
        // to 007, and 701 is sent as ALL.
        assertEquals("\r\nKEYWHAT 2\r\n\r\nVERSION\r\n\r\nPRINT_MEMORY_NUM 007\r\n\r\nPRINT_MEMORY_NUM ALL\r\n"
                        + "\r\nGET_MEMORY_STATE\r\n\r\nTIMESEPAROR\r\n\r\nGET_PRINTTIME_STATE\r\n\r\nGET_OLED_TIME_STATE\r\n",
                new String(xq.getBytes(), StandardCharsets.US_ASCII));

        xq = new XQ01Cmd();
        xq.queryPrintState();
        xq.queryBatteryState();
        xq.queryShutdownTime();
        xq.setShutdownTime(1, 30);
        xq.setShutdownTime(0, 4);
        xq.setNeverShutdown();
        // The print-state query is the same byte sequence as TSPL's status query. The expected
        // bytes hold no frame for setShutdownTime(0, 4); a shutdown time of 1 h 30 goes out as 01
        // 1E, and never-shutdown goes out as EE EE.
        assertArrayEquals(concat(Tspl.getPrinterStatusBytes(),
                HexUtil.bytes("1f 1b 1f a8 10 11 12 13 14 15 77"),
                HexUtil.bytes("1f 1b 1f 2e 11 12 13 ef 0d 0a"),
                HexUtil.bytes("1f 1b 1f 2e 11 12 13 14 01 1e 0d 0a"),
                HexUtil.bytes("1f 1b 1f 2e 11 12 13 14 ee ee 0d 0a")), xq.getBytes());
    }

    @Test
    public void repliesAreParsed() {
        XQ01Cmd xq = new XQ01Cmd();
        DeviceInfo info = xq.analyzeRespDeviceInfo(
                "NAME:XQ01\r\nBT:XQ01-BLE\r\nVER:V1.2\r\nDATE:2024-09-24\r\nTIME:13:05:09\r\n".getBytes());
        assertEquals("XQ01|XQ01-BLE|V1.2|2024-09-24|13:05:09", info.getDeviceName() + "|" + info.getBtName()
                + "|" + info.getVersionName() + "|" + info.getDateText() + "|" + info.getTimeText());

        // Bits are read from the lowest up: 0b1010 gives print 0, paper 1, temperature 0 and nfc
        // 1. A reply of any length other than one byte gives -1.
        PrintState state = xq.analyzeRespPrintState(new byte[]{0b1010});
        assertEquals("0 1 0 1", state.getPrintState() + " " + state.getPaperState() + " "
                + state.getTemperature() + " " + state.getNfcState());
        assertEquals(-1, xq.analyzeRespPrintState(new byte[]{1, 1}).getPrintState());

        // After the ^^U header, 0x32 gives key index 3 (high nibble) and time unit 2 (low nibble).
        // 01 02 gives 258, and 04 is the continue count. A reply without this header gives key
        // index -1.
        RespKeyAction key = xq.analyzeRespKeyAction(new byte[]{'^', '^', 'U', 0x32, 0x01, 0x02, 0x04, 0x0D, 0x0A});
        assertEquals("3 2 258 4", key.getKeyIndex() + " " + key.getTimeUint() + " " + key.getTime() + " "
                + key.getContinuePrintNum());
        assertEquals(-1, xq.analyzeRespKeyAction(new byte[]{1, 2, 3, 4, 5}).getKeyIndex());

        // The blank and "broken" lines are skipped, and parsing stops at SEND_END, so record 4 is
        // dropped. TIME is in seconds and becomes milliseconds.
        List<XQ01Cmd.PrintRecord> records = xq.analyzeRespPrintMemory(("1:856537985      TIME:1727163130\r\n"
                + "2:856537986      TIME:1727163131\r\n\r\nbroken\r\n3:856537987      TIME:1727163132\r\n"
                + "SEND_END\r\n4:856537988      TIME:1727163133\r\n").getBytes());
        assertEquals(3, records.size());
        assertEquals(1, records.get(0).getIndex());
        assertEquals(1727163130000L, records.get(0).getTime().getTime());
        assertEquals(3, records.get(2).getIndex());

        assertEquals("5", xq.analyzeRespTimeSeparator("TIMESEPAROR:5\r\n".getBytes()));
        assertEquals(XQ01Cmd.DateFormat.YMDH, xq.analyzeRespTimeFormat("HOUR\r\n".getBytes()));
        assertNull(xq.analyzeRespTimeFormat(null));
        assertTrue(xq.analyzeRespPrintMemoryState("STATE OPEN\r\n".getBytes()));

        // After the ASCII prefix "Time:", the bytes are hours and then minutes. EE EE maps to 0,
        // 0, and a missing minute byte gives -1, -1.
        assertArrayEquals(new int[]{1, 30}, xq.analyzeRespShutdownTime(HexUtil.bytes("54 69 6D 65 3A 01 1E 0D 0A")));
        assertArrayEquals(new int[]{0, 0}, xq.analyzeRespShutdownTime(HexUtil.bytes("54 69 6D 65 3A EE EE")));
        assertArrayEquals(new int[]{0, 30}, xq.analyzeRespShutdownTime(HexUtil.bytes("00 54 69 6D 65 3A FF FF")));
        assertArrayEquals(new int[]{-1, -1}, xq.analyzeRespShutdownTime(HexUtil.bytes("54 69 6D 65 3A 01")));
    }
}

/*
 * Builds command bytes for the XQ01 printer on top of the Tspl byte buffer (addData) and parses
 * the printer's replies. Binary commands use one frame: 0D 0A 1F 55 01, a two-byte length equal to
 * payload size plus 5, the command byte, the payload, and a four-byte check from a nibble-table
 * CRC over everything from the 01 byte through the payload. Some commands ship that frame as a
 * prebuilt hex string; queries are mostly CRLF-wrapped ASCII text. Reply parsers take the raw
 * received bytes: binary replies are checked by parseRespCmd, and text replies are split on CRLF
 * or searched for keywords. crc_flash is one register shared by every checksum, and each
 * flash_crc32_ret call resets it first.
 */
package com.prideza.sdk2.command.custom;

import android.graphics.Bitmap;
import android.util.Log;

import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.command.custom.bean.xq01.DeviceInfo;
import com.prideza.sdk2.command.custom.bean.xq01.PrintState;
import com.prideza.sdk2.command.custom.bean.xq01.RespKeyAction;
import com.prideza.sdk2.util.BitmapUtil;
import com.prideza.sdk2.util.HexUtil;
import com.prideza.sdk2.util.KLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * XQ01 打印机指令集
 */
public class XQ01Cmd extends Tspl {
    /**
     * Tag for the Log.e calls in the bitmap setters; the shutdown section logs through KLog
     * without it.
     */
    public final String TAG = "XQ01Cmd";
    //flash 校验 表
    public final long[] blue_crc_tb1 = {
            0xEDB88320L, 0xF00F9344L, 0xD6D6A3E8L, 0xCB61B38CL,
            0x00000000L, 0x1DB71064L, 0x3B6E20C8L, 0x26D930ACL,
            0x76DC4190L, 0x6B6B51F4L, 0x4DB26158L, 0x5005713CL,
            0x9B64C2B0L, 0x86D3D2D4L, 0xA00AE278L, 0xBDBDF21CL
    };
    /**
     * Running CRC register; between calls it holds only the result of the last flash_crc32_ret,
     * since that method overwrites it on entry.
     */
    public long crc_flash;

    /**
     * The start value matches the reset in flash_crc32_ret, so the field is consistent before any
     * checksum has been computed.
     */
    public XQ01Cmd() {
        // 初始化 crc_flash
        this.crc_flash = 0xFFFFFFFFL;
    }

    /**
     * flash 校验，每次处理一个字节（分高低两个半字节查表）
     *
     * @param input
     */
    private void flash_crc32_step(int input) {
        // The byte arrives sign-extended, but only the low four bits of index are used, so the low
        // nibble picks the table entry as it would for an unsigned byte.
        long index = crc_flash ^ input;
        crc_flash = crc_flash >> 4;
        crc_flash = crc_flash ^ blue_crc_tb1[(int) (index & 0xF)];

        // The second lookup uses the high nibble; for a signed byte, (input >> 4) & 0xF still
        // equals its upper four bits (0xFF gives 15).
        index = crc_flash ^ (input >> 4);
        crc_flash = crc_flash >> 4;
        crc_flash = crc_flash ^ blue_crc_tb1[(int) (index & 0xF)];
    }

    /**
     * 获取头指令
     *
     * @param dataLen
     * @param cmd
     * @return
     */
    private byte[] getOrderHead(int dataLen, byte cmd) {
        // The length field counts the payload plus 5, so a one-byte payload gives 00 06, as in the
        // useModel frame.
        dataLen += 5;
        byte[] head = new byte[8];
        head[0] = 0x0D;
        head[1] = 0x0A;
        head[2] = 0x1F;
        head[3] = 0x55;
        head[4] = 0x01;
        // Big-endian: a 300-byte bitmap payload gives 305, written as 01 31.
        head[5] = (byte) ((dataLen >> 8) & 0xFF);
        head[6] = (byte) (dataLen & 0xFF);
        head[7] = cmd;
        return head;
    }

    /**
     * 获取参与计算校验的字节数组
     *
     * @param cmd
     * @param data
     * @return
     */
    private byte[] getCrcData(byte cmd, byte[] data) {
        // Builds the bytes the checksum covers, which are 01, length high, length low, command,
        // then the payload; the 0D 0A 1F 55 prefix is left out, and a null payload yields just
        // those four bytes.
        int dataLen = 0;
        if (null != data) dataLen = data.length;
        byte[] crc = new byte[4 + dataLen];
        // The length is raised only after the array is sized, so the array holds four header bytes
        // plus the payload while the length bytes carry payload plus 5, the same value
        // getOrderHead writes.
        dataLen += 5;
        int count = 0;
        byte[] head = new byte[4];
        head[count++] = 0x01;
        head[count++] = (byte) ((dataLen >> 8) & 0xFF);
        head[count++] = (byte) (dataLen & 0xFF);
        head[count++] = cmd;
        count = 0;
        for (byte datum : head) {
            crc[count++] = datum;
        }
        if (null != data) {
            for (byte datum : data) {
                crc[count++] = datum;
            }
        }
        return crc;
    }

    /**
     * 将打印数据放入指令集合中
     *
     * @param cmd
     * @param bitmap
     */
    private void addBitmapData(byte cmd, Bitmap bitmap) {
        // The frame is queued as header, dot-matrix payload, then checksum; unlike the prebuilt
        // hex frames, no trailing 0D 0A is added.
        byte[] data = BitmapUtil.getDotMatrixOfBitmapForPrint(bitmap, false, true);
        byte[] head = getOrderHead(data.length, cmd);
        byte[] crcData = flash_crc32_ret(getCrcData(cmd, data));
        addData(head);
        addData(data);
        addData(crcData);
    }

    /**
     * 获取flash校验后的字节数组
     *
     * @param data
     * @return
     */
    public byte[] flash_crc32_ret(byte[] data) {
        // Resetting here makes the result depend only on the argument, whatever earlier calls left
        // in the register.
        this.crc_flash = 0xFFFFFFFFL;
        for (byte datum : data) {
            flash_crc32_step(datum);
        }
        // The register never goes beyond 32 bits, so b4 needs no mask; the four bytes are written
        // most significant first.
        long b4 = (this.crc_flash >> 24),
                b3 = (this.crc_flash >> 16) & 0xFF,
                b2 = (this.crc_flash >> 8) & 0xFF,
                b1 = this.crc_flash & 0xFF;

        byte[] bytes = new byte[4];
        bytes[0] = ((byte) b4);
        bytes[1] = (byte) b3;
        bytes[2] = (byte) b2;
        bytes[3] = (byte) b1;
        return bytes;
    }

    /**
     * 解析回复数据
     *
     * @param resp
     * @return
     */
    public byte[] parseRespCmd(byte[] resp) {
        // A reply must start with these five bytes; 03 marks a reply where sent frames carry 01.
        final byte[] headData = new byte[]{0x1F, 0x55, 0x03, 0x00, 0x08};
        for (int i = 0; i < resp.length; i++) {
            if (i < headData.length) {
                if (headData[i] != resp[i]) {
                    System.out.println("验证头指令失败");
                    return new byte[]{(byte) 0xFF, (byte) 0xFF};
                }
            } else {
                break;
            }
        }
        // The check covers the three bytes after 1F 55 plus the four payload bytes resp[5..8], and
        // it is compared with the last four bytes of the reply.
        byte[] crcData = new byte[]{0x03, 0x00, 0x08, resp[5], resp[6], resp[7], resp[8]};
        byte[] crcRet = flash_crc32_ret(crcData);
        int crcLoc = resp.length - 4;
        for (byte b : crcRet) {
            if (b != resp[crcLoc++]) {
                System.out.println("验证校验和失败");
                return new byte[]{(byte) 0xff, (byte) 0xff};
            }
        }
        // For the recognition reply in recognizePrinter, resp[5..8] are 00 00 00 09, so this
        // returns {0x09, 0x00}; any failure returns {0xFF, 0xFF}.
        return new byte[]{resp[8], resp[5]};
    }

    /**
     * 获取握手指令
     *
     * @return
     */
    public byte[] getHandshakeCmd() {
        // A fixed frame for command 09 with no payload (length 00 05), sent without the leading 0D
        // 0A.
        return HexUtil.bytes("1F 55 01 00 05 09 C8 4B 7E 73");
    }

    /**
     * 识别打印机
     * 1F 55 03 00 08 00 00 00 09 BA 74 CC 22
     * @param data
     * @return
     */
    public boolean recognizePrinter(byte[] data) {
        // Hex text is compared with spaces ignored, so only an exact byte-for-byte match of the
        // recognition reply returns true; null or empty input returns false.
        if (data != null && data.length > 0) {
            String str = HexUtil.hex(data);
            return HexUtil.compareHexStrIgnoreSpace(str, "1F 55 03 00 08 00 00 00 09 BA 74 CC 22");

        }
        return false;
    }

    /************************************
     * 设备实际控制指令集
     ********************************/

    /**
     * 设置开机问候语/便签
     *
     * @param bitmap
     */
    public void addSignOrRemarkCmd(Bitmap bitmap) {
        // The size is the only check here; a wrong size logs an error with a fresh exception for
        // its stack trace and queues nothing.
        if (bitmap.getWidth() != 208 || bitmap.getHeight() != 24) {
            Log.e(TAG, "Printer firmware does not support images other than 208 * 24", new IllegalStateException());
            return;
        }
        addBitmapData((byte) 0x01, bitmap);
    }

    /**
     * 设置时间格式
     *
     * @param format
     */
    public void addSetTimeFormatCmd(int format) {
        // Only the low eight bits of format are sent; for example, 258 would go out as 02.
        byte[] head = getOrderHead(1, (byte) 0x2);
        byte[] format_data = new byte[1];
        format_data[0] = (byte) format;
        byte[] crcData = flash_crc32_ret(getCrcData((byte) 0x02, format_data));
        addData(head);
        addData(format_data[0]);
        addData(crcData);
    }

    /**
     * 设置按键
     *
     * @param keyId
     * @param click    单击
     * @param press    长按
     * @param polling
     */
    public void addSetKeyCmd(int keyId, int click, int press, int polling) {
        byte[] cmd = getOrderHead(4, (byte) 0x03);
        byte[] data = new byte[4];
        // Key id sits in the high nibble and click in the low nibble, so keyId 2 and click 3 give
        // 0x23; the masks keep the sum from carrying.
        data[0] = (byte) (((keyId & 0xF) << 4) + (click & 0xF));
        // press is sent as a 16-bit big-endian value, and polling as its low byte.
        data[1] = (byte) ((press >> 8) & 0xFF);
        data[2] = (byte) (press & 0xFF);
        data[3] = (byte) polling;
        byte[] flash = flash_crc32_ret(getCrcData((byte) 0x03, data));
        addData(cmd);
        addData(data);
        addData(flash);
    }

    /**
     * 查询key按键值
     *
     * @param keyInt
     */
    public void queryKeyAction(int keyInt) {
        // For example, keyInt 2 queues the text "\r\nKEYWHAT 2\r\n".
        addData("\r\nKEYWHAT " + keyInt + "\r\n");
    }

    /**
     * 解析查询key按键值的回复
     * ^^UCLICK 2 PRESS 0 POLLING 2\r\n
     * ^^UCLICK 1 PRESS 0 POLLING 2\r\n
     * ^^UCLICK 3 PRESS 0 POLLING 2\r\n
     *
     * @param resp
     * @return
     */
    public RespKeyAction analyzeRespKeyAction(byte[] resp) {
        return new RespKeyAction(resp);
    }

    /**
     * 设置时间
     *
     * @param date
     */
    public void addCalibrationTimeCmd(Date date) {
        // Calendar.getInstance uses the device's default time zone, so the fields sent are local
        // wall-clock time.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Only the last two year digits fit the single byte, and Calendar months start at 0, hence
        // the +1.
        int year = c.get(Calendar.YEAR) % 100;
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        byte[] cmd = getOrderHead(6, (byte) 4);
        byte[] data = new byte[6];
        data[0] = (byte) year;
        data[1] = (byte) month;
        data[2] = (byte) day;
        data[3] = (byte) hour;
        data[4] = (byte) minute;
        data[5] = (byte) second;
        byte[] flash = flash_crc32_ret(getCrcData((byte) 4, data));
        addData(cmd);
        addData(data);
        addData(flash);
    }

    /**
     * 确认设置时间
     *
     * @param isConfirm true 设置正确，false 有误
     */
    public void confirmCalibrationTimeCmd(boolean isConfirm) {
        // Payload 1 confirms and 2 rejects; the head and payload are queued before the checksum is
        // computed, but the queue order still matches the frame layout.
        byte b = (byte) (isConfirm ? 0x1 : 0x2);
        byte[] head = getOrderHead(1, (byte) 0x05);
        addData(head);
        addData(b);
        byte[] data = new byte[1];
        data[0] = b;
        byte[] flash = flash_crc32_ret(getCrcData((byte) 0x05, data));
        addData(flash);
    }

    /**
     * 恢复按键映射值
     */
    public void restoreKeyCmd() {
        // With no payload, the length is 00 05 and the checksum covers just 01 00 05 07.
        byte[] head = getOrderHead(0, (byte) 7);
        addData(head);
        byte[] flash = flash_crc32_ret(getCrcData((byte) 0x07, null));
        addData(flash);
    }

    /**
     * 查询设备信息
     */
    public void queryDeviceInfo() {
        addData("\r\nVERSION\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 解析查询设备信息的回复
     * @param resp
     * @return
     */
    public DeviceInfo analyzeRespDeviceInfo(byte[] resp) {
        return new DeviceInfo(resp);
    }

    /**
     * 查询打印机状态，参考 {@link Tspl#getPrinterStatusBytes()}
     */
    public void queryPrintState() {
        // The status request bytes come from Tspl, so the reply format is whatever that query
        // returns, parsed by PrintState.
        addData(getPrinterStatusBytes());
    }

    /**
     * 解析查询打印机状态的回复
     *
     * @param resp
     * @return
     */
    public PrintState analyzeRespPrintState(byte[] resp) {
        return new PrintState(resp);
    }

    /**
     * 查询电池电量
     */
    public void queryBatteryState() {
        // A fixed byte sequence that does not use the 1F 55 frame layout and has no computed
        // checksum.
        addData(HexUtil.bytes("1f 1b 1f a8 10 11 12 13 14 15 77"));
    }

    /**
     * 查询时间分割值
     */
    public void queryTimeSeparator() {
        addData("\r\nTIMESEPAROR\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 解析查询时间分割值的回复
     *
     * @param v
     * @return
     */
    public String analyzeRespTimeSeparator(byte[] v) {
        // Decoded with the platform default charset; the value is the text between the first ':'
        // and the first CRLF.
        String str = new String(v);
        // Without a ':' the result starts at index 0; without a CRLF, end is -1 and substring
        // throws.
        int start = str.indexOf(":") + 1;
        int end = str.indexOf("\r\n");
        return str.substring(start, end);
    }

    /**
     * 恢复默认模式 - 什么都不打印
     */
    public void restoreDefaultMode() {
        // A new ARGB_8888 bitmap starts fully transparent, and its 208 x 24 size passes the check
        // in addSignOrRemarkCmd.
        addSignOrRemarkCmd(Bitmap.createBitmap(208, 24, Bitmap.Config.ARGB_8888));
    }

    /**
     * 设置打印头类型，默认是共阴
     * prifix = 1f 55 01 00 06 0a
     *
     * @param model
     */
    public void useModel(int model) {
        // This is command 0x0A with one payload byte, hence length 00 06. The appended group is
        // the model byte followed by the checksum of that frame.
        String base = "0D 0A 1F 55 01 00 06 0A ";
        // Any model other than 2 or 3 falls to the default payload 01.
        switch (model) {
            case 2://共阳
                base += "02 B9 CD ED AA";
                break;
            case 3:
                base += "03 55 AE 1F 8C";
                break;
            default:
                //共阴
                base += "01 CD 7C 3F 30";
        }
        addData(HexUtil.bytes(base + "0D 0A"));
    }


    /**
     * 设置截止时间
     */
    public void addDeadlineCmd(Bitmap bitmap) {
        // Unlike addSignOrRemarkCmd, this rejects a null or recycled bitmap before reading its
        // size.
        if (null == bitmap || bitmap.isRecycled() || bitmap.getWidth() != 120 || bitmap.getHeight() != 40) {
            Log.e(TAG, "Printer firmware does not support images other than 120 * 40", new IllegalStateException());
            return;
        }
        addBitmapData((byte) 0x0B, bitmap);
    }

    /**
     * 恢复默认截止时间
     */
    public void restoreDefaultDeadline() {
        // The frame layout matches getOrderHead with length 00 05 and no payload, here for command
        // 0E, with the four bytes after it in the checksum position and a trailing 0D 0A.
        addData(HexUtil.bytes("0D 0A 1F 55 01 00 05 0E B2 21 24 DB 0D 0A"));
    }

    /**
     * 设置开机时间
     */
    public void addStartTimeCmd(Bitmap bitmap) {
        if (null == bitmap || bitmap.isRecycled() || bitmap.getWidth() != 208 || bitmap.getHeight() != 24) {
            Log.e(TAG, "Printer firmware does not support images other than 208 * 24", new IllegalStateException());
            return;
        }
        addBitmapData((byte) 0x0C, bitmap);
    }

    /**
     * 恢复默认开机时间
     */
    public void restoreDefaultStartTime() {
        // Same fixed layout as restoreDefaultDeadline, with command 0F.
        addData(HexUtil.bytes("0D 0A 1F 55 01 00 05 0F 5E 42 D6 FD 0D 0A"));
    }

    /**
     * 设置关机时间
     */
    public void addEndTimeCmd(Bitmap bitmap) {
        if (null == bitmap || bitmap.isRecycled() || bitmap.getWidth() != 208 || bitmap.getHeight() != 24) {
            Log.e(TAG, "Printer firmware does not support images other than 208 * 24", new IllegalStateException());
            return;
        }
        addBitmapData((byte) 0x0D, bitmap);
    }

    /**
     * 恢复默认关机时间
     */
    public void restoreDefaultEndTime() {
        // Same fixed layout, with command 10.
        addData(HexUtil.bytes("0D 0A 1F 55 01 00 05 10 30 29 D0 1A 0D 0A"));
    }

    /**
     * 查询打印记忆个数
     *
     * @param numb 取值1~700，其他值：所有记录
     */
    public void queryPrintMemory(int numb) {
        String cmd = "\r\nPRINT_MEMORY_NUM ";
        // Values 1 to 700 are zero-padded to three digits, so 7 becomes "007"; zero, negatives and
        // anything above 700 ask for ALL.
        if (numb > 0 && numb <= 700) {
            cmd += String.format("%03d", numb) + "\r\n";
        } else {
            cmd += "ALL\r\n";
        }
        addData(cmd);
    }

    /**
     * 解析打印记忆个数
     *
     * @param v
     * @return
     */
    public List<PrintRecord> analyzeRespPrintMemory(byte[] v) {
//        1:856537985      TIME:1727163130\r\n
//        1:856537985      TIME:1727163130\r\n
//        1:856537985      TIME:1727163130\r\n
//        SEND_END\r\n
        String str = new String(v);
        // Each record line is "n:value  TIME:seconds"; parsing stops at SEND_END, and lines after
        // it are never read.
        String[] strings = str.split("\r\n");
        List<PrintRecord> list = new ArrayList<>();
        for (String string : strings) {
            if (string.isEmpty()) {
                continue;
            }
            if (string.equals("SEND_END")) {
                return list;
            }
            try {
                // Fields are split on runs of spaces; the index is the text before the first ':'
                // of field one, and the time is the text after ':' in field two, in seconds.
                String[] parsStrArr = string.split(" +");
                String[] parsStr00 = parsStrArr[0].split(":");
                String[] parsStr01 = parsStrArr[1].split(":");
                // 第二段缺少 ":" 后的值时视为无效记录
                PrintRecord rc = new PrintRecord(Integer.parseInt(parsStr00[0]), new Date(Long.parseLong(parsStr01[1]) * 1000));
                list.add(rc);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 删除记忆打印
     */
    public void deletePrintMemory() {
        // Fixed no-payload frame for command 14.
        addData(HexUtil.bytes("0D 0A 1F 55 01 00 05 14 3E F2 58 28 0D 0A"));
    }

    /**
     * 打开/关闭记忆打印
     *
     * @param open
     */
    public void switchPrintMemory(boolean open) {
        String cmdFormat = "0D 0A 1F 55 01 00 06 15 %s 0D 0A";
        // Payload 00 opens and 01 closes; each string carries its own four check bytes.
        String state = open ? "00 16 A9 9D E0" : "01 FA CA 6F C6";
        addData(HexUtil.bytes(String.format(cmdFormat, state)));
    }

    /**
     * 查询打印记忆模块状态
     */
    public void queryPrintMemoryState() {
        addData("\r\nGET_MEMORY_STATE\r\n");
    }

    /**
     * 或得打印记忆状态
     *
     * @param v
     * @return true:开启，false：关闭
     */
    public boolean analyzeRespPrintMemoryState(byte[] v) {
        String str = new String(v);
        // Any occurrence of OPEN in the reply counts as enabled; everything else, including empty
        // input, returns false.
        return str.indexOf("OPEN") > -1;
    }

    /**
     * 设置日期格式
     *
     * @param format
     * @param setType
     */
    public void setTimeFormat(DateFormat format, SetType setType) {
        // Screen frames use command 12 and print frames command 13, each with one payload byte and
        // four prebuilt check bytes.
        String screen = "1F 55 01 00 06 12 ", print = "1F 55 01 00 06 13 ";
        // The payload bytes are fixed per constant here (YMDHm 00, YMD 01, YM 02, Y 03, YMDH 04),
        // so they do not follow the enum's declaration order.
        switch (format) {
            case YMDHm:
                screen += "00 BF 6F 59 E9";
                print += "00 12 E4 B2 5D";
                break;
            case YMDH://年月日时
                screen += "04 B1 B4 D1 DB";
                print += "04 1C 3F 3A 6F";
                break;
            case YMD:
                screen += "01 53 0C AB CF";
                print += "01 FE 87 40 7B";
                break;
            case YM:
                screen += "02 27 BD 79 55";
                print += "02 8A 36 92 E1";
                break;
            case Y:
                screen += "03 CB DE 8B 73";
                print += "03 66 55 60 C7";
                break;
            default:
                break;
        }
        switch (setType) {
            case screen:
                addData(HexUtil.bytes(String.format("0D 0A %s 0D 0A", screen)));
                break;
            case print:
                addData(HexUtil.bytes(String.format("0D 0A %s 0D 0A", print)));
                break;
            case both:
                // both queues the two frames with a single 0D 0A between them.
                addData(HexUtil.bytes(String.format("0D 0A %s 0D 0A %s 0D 0A", screen, print)));
                break;
        }

    }

    /**
     * 获取时间格式
     *
     * @param setType
     */
    public void queryTimeFormat(SetType setType) {
        // Only print selects the print query; screen and both both ask for the screen format.
        if (setType == SetType.print) {
            addData("\r\nGET_PRINTTIME_STATE\r\n");
        } else {
            addData("\r\nGET_OLED_TIME_STATE\r\n");
        }
    }

    public DateFormat analyzeRespTimeFormat(byte[] v) {
        if (null == v) {
            return null;
        }
        String str = new String(v);
        // The first keyword found wins, in the order MINUTE, DAY, MON, YEAR, HOUR, so YMDH is
        // returned only when none of the other four appear.
        if (str.contains("MINUTE")) {
            return DateFormat.YMDHm;
        } else if (str.contains("DAY")) {
            return DateFormat.YMD;
        } else if (str.contains("MON")) {
            return DateFormat.YM;
        } else if (str.contains("YEAR")) {
            return DateFormat.Y;
        } else if (str.contains("HOUR")) {
            return DateFormat.YMDH;
        }
        return null;
    }

    /**
     * 设置日期格式
     */
    public enum DateFormat {
        /**
         * The enum order does not affect the bytes sent, because setTimeFormat maps each constant
         * by name.
         */
        YMDHm,//年月日时分
        YMDH,//年月日时
        YMD,
        YM,
        Y,
    }

    /**
     * 设置类型
     */
    public enum SetType {
        /**
         * both is used only by setTimeFormat; in queryTimeFormat it behaves like screen.
         */
        screen,
        print,
        both
    }

    /**
     * 打印记录
     */
    public static class PrintRecord {
        private int index;
        private Date time;

        /**
         * Holds the leading record number and the time, already converted from seconds, taken from
         * one line parsed in analyzeRespPrintMemory.
         */
        public PrintRecord(int index, Date time) {
            this.index = index;
            this.time = time;
        }

        public int getIndex() {
            return index;
        }

        public Date getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "PrintRecord{" +
                    "index=" + index +
                    ", time=" + time +
                    '}';
        }
    }

    /**************************************************************************************************************
     *              自动关机功能
     **************************************************************************************************************/

    /**
     * 设置关机时间
     *
     * @param hour   0~23  0 时 0 分代表永不关机
     * @param minute 0~60
     */
    public void setShutdownTime(int hour, int minute) {
        String hourStr;
        // 0:00 is reserved for "never" and sent as the marker bytes EE EE, which
        // analyzeRespShutdownTime maps back to {0, 0}.
        if (hour == 0 && minute == 0) {
            hourStr = "ee ee";
        } else {
            // minute 60 passes this range check; invalid input is logged and nothing is queued.
            if (hour < 0 || hour > 23 || minute < 0 || minute > 60) {
                KLog.e("hour or minute is illegal");
                return;
            }
            // Under an hour, at least 5 minutes are required, so 0:03 is rejected while 1:03 is
            // accepted.
            if (hour == 0 && minute < 5) {
                KLog.e("hour or minute is illegal");
                return;
            }
            // Hour and minute are each sent as one byte after the fixed prefix.
            hourStr = HexUtil.hex((byte) hour) + HexUtil.hex((byte) minute);
        }
        String str = "1f 1b 1f 2e 11 12 13 14 " + hourStr;
        addData(HexUtil.bytes(str), true);
    }

    /**
     * 设置永不关机
     */
    public void setNeverShutdown() {
        // Delegates to setShutdownTime(0, 0), which sends the EE EE marker.
        setShutdownTime(0, 0);
    }


    /**
     * 查询关机时间
     */
    public void queryShutdownTime() {
        // Same prefix as setShutdownTime, with EF in place of the two time bytes.
        addData(HexUtil.bytes("1f 1b 1f 2e 11 12 13 ef"), true);
    }

    /**
     * 解析查询关机时间
     *
     * @param v
     * @return
     */
    public int[] analyzeRespShutdownTime(byte[] v) {
        // "Time:"
        byte[] timeLabel = {0x54, 0x69, 0x6D, 0x65, 0x3A};
        // The loop scans for the bytes of "Time:"; index counts matched label bytes and, on a full
        // match, is set to the position of the ':'.
        boolean isFind = false;//是否找到数据
        int index = 0;
        if (v != null && v.length > 0) {
            for (int i = 0; i < v.length; i++) {
                if (v[i] == timeLabel[index]) {
                    if (++index == 5) {
                        index = i;
                        isFind = true;
                        break;
                    }
                } else {
                    index = 0;
                }
            }
            // The two bytes after the ':' must both exist, otherwise the result is {-1, -1}.
            if (isFind && index + 2 < v.length) {
                // The bytes are signed, so FF reads as -1 and EE as -18; for example, 08 1E after
                // the label gives {8, 30}.
                int hour = v[index + 1];
                int minute = v[index + 2];
                if (hour == -1 && minute == -1) {
                    //FF FF 按 0 时 30 分返回
                    hour = 0;
                    minute = 30;
                } else if (hour == -18 && minute == -18) {
                    //永不关机
                    hour = 0;
                    minute = 0;
                }
                return new int[]{hour, minute};
            }
        }
        // {-1, -1} signals null input, a missing label or a reply that ends too early.
        return new int[]{-1, -1};//格式错误
    }
    /**************************************************************************************************************
     * 自动关机功能 end
     **************************************************************************************************************/
}

package com.prideza.sdk2.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.annotation.Nullable;

import com.prideza.fimage.FImage;
import com.prideza.sdk2.util.BitmapUtil;
import com.prideza.sdk2.util.HexUtil;
import com.prideza.sdk2.util.ThreadPool;
import com.prideza.sdk2.util.ZLibUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class Tspl extends Cmd {

    private static final String TAG = "TscCommand";

    private static final byte[] CRLF = new byte[]{(byte) 0x0D, (byte) 0x0A};

    public static final String FONT_1 = "1";
    public static final String FONT_2 = "2";
    public static final String FONT_3 = "3";
    public static final String FONT_4 = "4";
    public static final String FONT_5 = "5";
    public static final String FONT_6 = "6";
    public static final String FONT_7 = "7";
    public static final String FONT_8 = "8";
    public static final String FONT_9 = "9";
    public static final String FONT_10 = "10";
    public static final String FONT_TSS24 = "TSS24.BF2";
    public static final String FONT_TST24 = "TST24.BF2";
    public static final String FONT_K = "K";

    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 90;
    public static final int ROTATION_180 = 180;
    public static final int ROTATION_360 = 360;

    public static final String BARCODE_ERROR_LEVEL_LOW = "L";
    public static final String BARCODE_ERROR_LEVEL_MEDIUM = "M";
    public static final String BARCODE_ERROR_LEVEL_Q = "Q";
    public static final String BARCODE_ERROR_LEVEL_HEIGHT = "H";

    public static final String BARCODE_CODE_128 = "128";
    public static final String BARCODE_CODE_128M = "128M";
    public static final String BARCODE_CODE_EAN128 = "EAN128";
    public static final String BARCODE_CODE_25 = "25";
    public static final String BARCODE_CODE_25C = "25C";
    public static final String BARCODE_CODE_39 = "39";
    public static final String BARCODE_CODE_39C = "39C";
    public static final String BARCODE_CODE_93 = "93";
    public static final String BARCODE_CODE_EAN13 = "EAN13";
    public static final String BARCODE_CODE_EAN13_2 = "EAN13+2";
    public static final String BARCODE_CODE_EAN13_5 = "EAN13+5";
    public static final String BARCODE_CODE_EAN8 = "EAN8";
    public static final String BARCODE_CODE_EAN8_2 = "EAN8+2";
    public static final String BARCODE_CODE_EAN8_5 = "EAN8+5";
    public static final String BARCODE_CODE_CODEBAR = "CODA";
    public static final String BARCODE_CODE_POST = "POST";
    public static final String BARCODE_CODE_UPCA = "UPCA";
    public static final String BARCODE_CODE_UPCA_2 = "UPCA+2";
    public static final String BARCODE_CODE_UPCA_5 = "UPCA+5";
    public static final String BARCODE_CODE_UPCE13 = "UPCE13";
    public static final String BARCODE_CODE_UPCE13_2 = "UPCE13+2";
    public static final String BARCODE_CODE_UPCE13_5 = "UPCE13+5";
    public static final String BARCODE_CODE_CPOST = "CPOST";
    public static final String BARCODE_CODE_MSI = "MSI";
    public static final String BARCODE_CODE_MSIC = "MSIC";
    public static final String BARCODE_CODE_PLESSEY = "PLESSEY";
    public static final String BARCODE_CODE_ITF14 = "ITF14";
    public static final String BARCODE_CODE_EAN14 = "EAN14";

    /** Black font color. */
	public static final int PRINT_COLOR_BLACK = 49;
	/** Red font color. */
	public static final int PRINT_COLOR_RED = 50;

    public enum RESPONSE_MODE {
        ON("ON"),
        OFF("OFF"),
        BATCH("BATCH");

        private final String value;

        RESPONSE_MODE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum BITMAP_MODE {
        OVERWRITE(0),
        OR(1),
        XOR(2),
        OVERWRITE_COMPRESS(3);

        private final int value;

        BITMAP_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // Dot budget for one compressed BITMAP chunk. It is divided by the rounded width in dots to
    // get the chunk height.
    private static final int ZLIB_BITMAP_DOT_MAX = 144 * 1024;

    // A new array is built on each call, so callers can change the result without affecting later
    // calls.
    public static byte[] getPrinterStatusBytes() {
        return new byte[]{0x0D, 0x0A, 0x1B, (byte) '!', (byte) '?'};
    }

    public Tspl() {
        super();
        // Every command buffer starts with an empty line before the first command.
        addData("\r\n");
    }

    public Tspl(int labelWidth, int labelHeight, int labelGap) {
        super();
        addData("\r\n");
        // SIZE is written before GAP when both come from the constructor.
        addSize(labelWidth, labelHeight);
        addGap(labelGap);
    }

    private byte[] getBytes(String data) {
        byte[] bytes = null;

        // Null and empty strings give null instead of an empty array.
        if (data != null && !data.isEmpty()) {
            try {
                // Text goes out as GB18030, so Chinese characters in commands and content are
                // encoded for the printer.
                bytes = data.getBytes("GB18030");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return bytes;
    }

    /**
     * @param labelGap label间隙
     */
    public void addGap(int labelGap) {
        addData("GAP " + labelGap + " mm,0 mm\r\n");
    }

    public void addBlineGap(int bline) {
        addData("BLINE " + bline + " mm,0 mm\r\n");
    }

    public void addSize(int width, int height) {
        addData("SIZE " + width + " mm," + height + " mm\r\n");
    }

    public synchronized void addCashdrwer(int id, int h, int l) {
        addData("CASHDRAWER " + id + "," + h + "," + l + "\r\n");
    }

    public synchronized void addOffset(int distance) {
        addData("OFFSET " + distance + " mm\r\n");
    }

    /**
     * @param speed print speed
     */
    public synchronized void addSpeed(int speed) {
        addData("SPEED " + speed + "\r\n");
    }

    public synchronized void addDensity(int density) {
        addData("DENSITY " + density + "\r\n");
    }

    public synchronized void addDirection(boolean isReverse, boolean isMirror) {
        // Each flag is sent as 1 or 0, with reverse first and mirror second.
        addData("DIRECTION " + (isReverse ? 1 : 0) + ',' + (isMirror ? 1 : 0) + "\r\n");
    }

    public synchronized void addReference(int xValue, int yValue) {
        addData("REFERENCE " + xValue + "," + yValue + "\r\n");
    }

    public synchronized void addShif(int value) {
        addData("SHIFT " + value + "\r\n");
    }

    public synchronized void addCls() {
        addData("CLS\r\n");
    }

    public synchronized void addFeed(int dot) {
        addData("FEED " + dot + "\r\n");
    }

    public synchronized void addBackFeed(int dot) {
        addData("BACKFEED " + dot + "\r\n");
    }

    public synchronized void addFormFeed() {
        addData("FORMFEED\r\n");
    }

    public synchronized void addHome() {
        addData("HOME\r\n");
    }

    public synchronized void addPrint(int printCount, int copyCount) {
        addData("PRINT " + printCount + "," + copyCount + "\r\n");
    }

    public synchronized void addPrint(int printCount) {
        addData("PRINT " + printCount + "\r\n");
    }

    public synchronized void addCodePage(String codePage) {
        addData("CODEPAGE " + codePage + "\r\n");
    }

    public synchronized void addSound(int level, int interval) {
        addData("SOUND " + level + "," + interval + "\r\n");
    }

    public synchronized void addLimitFeed(int number) {
        addData("LIMITFEED " + number + "\r\n");
    }

    public synchronized void addSelfTest() {
        addData("SELFTEST\r\n");
    }

    public synchronized void addBar(int x, int y, int width, int height) {
        addData("BAR " + x + "," + y + "," + width + "," + height + "\r\n");
    }

    /**
     * @param x        x-start position in the dots.
     * @param y        y-start position in the dots.
     * @param font     specified the font.
     * @param rotation Rotation angle (clock wise) of the text
     * @param xMul     The throughput of the font in the X direction.
     *                 (10, 12, 14, 18, 22...)
     * @param yMul     The throughput of the font in the Y direction.
     *                 (10, 12, 14, 18, 22...)
     * @param content  Data string to be printed.
     */
    public synchronized void addText(
            int x,
            int y,
            String font,
            int rotation,
            int xMul,
            int yMul,
            String content) {
        // The font name and the content are placed between double quotes exactly as given.
        addData("TEXT " + x + "," + y + "," + "\"" + font + "\"" + "," + rotation + "," + xMul + "," + yMul + "," + "\"" + content + "\"\r\n");
    }

    public synchronized void addTextByBitmap(int x, int y, int rotation,
                                             int textSize, @Nullable String text, @Nullable Typeface font) {
        // Null or empty text adds nothing.
        if (text != null && text.length() > 0) {
            Paint mPaint = new Paint();
            // With anti-aliasing off, glyph pixels stay black or white before addBitmap thresholds
            // them.
            mPaint.setAntiAlias(false);
            mPaint.setTypeface(font);
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(textSize);
            Paint.FontMetrics fm;
            fm = mPaint.getFontMetrics();
            int fontWidth = (int) mPaint.measureText(text);
            // The bitmap height covers ascent to descent, and its width is the measured text
            // advance.
            int bmpHigh = (int) (fm.descent - fm.ascent);
            Bitmap bmp = Bitmap.createBitmap(fontWidth, bmpHigh, Bitmap.Config.RGB_565);
            Canvas can = new Canvas(bmp);
            can.drawColor(Color.WHITE);
            float bmpTop = Math.abs(fm.top);
            // The baseline is placed at the absolute value of the font's top metric, measured from
            // the bitmap's top edge.
            can.drawText(text, 0, bmpTop, mPaint);

            bmp = BitmapUtil.rotateBitmap(bmp, rotation);
            // The width comes from the rotated bitmap, so 90-degree turns swap the dimensions. OR
            // mode combines these dots with what is already on the label.
            addBitmap(x, y, bmp, bmp.getWidth(), BITMAP_MODE.OR, false);
        }
    }

    /**
     * @param x        x-start position in the dots.
     * @param y        y-start position in the dots.
     * @param type     type of the decode.
     * @param height   height of the barcode in dots.
     * @param human    optional see the human readable of test.
     * @param w        throughput of the barcode.
     * @param content  Data string to be printed.
     */
    public synchronized void add1DBarcode(int x, int y, String type, int height, boolean human, int w, String content) {
        // This overload always sends 2 and 2 in the two fields after w. The longer overload fills
        // those fields from wideWidth and rota.
        addData("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + (human ? 1 : 0) + "," + w + "," + 2 + "," + 2 + "," + "\"" + content + "\"\r\n");
    }

    /**
     * @param x         x-start position in the dots.
     * @param y         y-start position in the dots.
     * @param type      type of the decode.
     * @param height    height of the barcode in dots.
     * @param human     optional see the human readable of test.
     * @param w         throughput of the barcode.
     * @param wideWidth Wide bar ratio
     * @param rota      Rotation angle (clock wise) of text and widht barcode
     * @param content   Data string to be printed.
     */
    public synchronized void add1DBarcode(int x, int y, String type, int height, boolean human, int w, int wideWidth, int rota, String content) {
        addData("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + (human ? 1 : 0) + "," + w + "," + wideWidth + "," + rota + "," + "\"" + content + "\"\r\n");
    }

    /**
     * 绘制矩形框
     */
    public synchronized void addBox(int xStart, int yStart, int xEnd, int yEnd, int lineThickness) {
        addData("BOX " + xStart + "," + yStart + "," + xEnd + "," + yEnd + "," + lineThickness + "\r\n");
    }

    public void addBitmap(int xStart, int yStart, Bitmap bitmap, int width, BITMAP_MODE bitmapMode, boolean graphReverse) {
        if (null == bitmap) {
            return;
        }

        if (xStart < 0) {
            xStart = 0;
        }

        if (yStart < 0) {
            yStart = 0;
        }

        // Rounds the width up to whole bytes because each row is sent as width/8 bytes. For
        // example, 203 becomes 208, which is 26 bytes per row.
        width = (int) (Math.ceil(width / 8d) * 8);

        // Keeps the aspect ratio using integer division. A 300x450 source at width 208 gives 312
        // rows. A bitmap with zero width makes this throw ArithmeticException.
        int newHeight = width * bitmap.getHeight() / bitmap.getWidth();
        bitmap = BitmapUtil.resizeBitmap(bitmap, width, newHeight);

        // Thresholding runs after resizing, so the dot matrix is built from the bitmap at its
        // final size.
        bitmap = FImage.threshold(bitmap, 0f, 1f, graphReverse);

        if (bitmapMode == BITMAP_MODE.OVERWRITE_COMPRESS) {
            // Rows per chunk, chosen so that each chunk holds at most ZLIB_BITMAP_DOT_MAX dots. At
            // width 576 this gives 256 rows per chunk, which is 18432 bytes before compression.
            int cutLineHeight = ZLIB_BITMAP_DOT_MAX / width;
            List<Bitmap> partBitmap = BitmapUtil.cutBitmapByHeight(bitmap, cutLineHeight);
            byte[][] zLibResultArray = new byte[partBitmap.size()][];

            // One count per chunk. The count drops in finally, so await returns even when a
            // chunk's conversion or compression throws.
            CountDownLatch countDownLatch = new CountDownLatch(partBitmap.size());

            for (int i = 0; i < partBitmap.size(); i++) {
                Bitmap tempBitmap = partBitmap.get(i);
                final int finalI = i;
                ThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byte[] bitmapPrintBuff = BitmapUtil.getDotMatrixOfBitmapForPrint(tempBitmap, false);
                            byte[] zLibCompressBuff = ZLibUtils.zLib(bitmapPrintBuff);
                            // Each task writes only its own index, so the results keep chunk order
                            // no matter which task finishes first.
                            zLibResultArray[finalI] = zLibCompressBuff;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                });
            }

            try {
                countDownLatch.await();
                for (int i = 0; i < partBitmap.size(); i++) {
                    Bitmap tempBitmap = partBitmap.get(i);
                    byte[] zLibCompressBuff = zLibResultArray[i];
                    // A chunk whose task failed stays null and emits nothing. yStart advances only
                    // for chunks that were written.
                    if (zLibCompressBuff != null) {
                        int realCutHeight = tempBitmap.getHeight();
                        // The length field is the compressed byte count, so the printer knows
                        // where the binary payload ends before the trailing CR LF.
                        addData("BITMAP " + xStart + "," + yStart + "," + (width / 8) + "," + tempBitmap.getHeight() + "," + bitmapMode.getValue() + "," + zLibCompressBuff.length + ",");
                        addData(zLibCompressBuff);
                        addData(CRLF);
                        // Stacks the next chunk directly below this one, so the pieces form the
                        // original image.
                        yStart = yStart + realCutHeight;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return;
        }
        // The uncompressed path sends no length field. The row count and width/8 define the
        // payload size.
        byte[] bitmapPrintBuff = BitmapUtil.getDotMatrixOfBitmapForPrint(bitmap, false, false);
        addData("BITMAP " + xStart + "," + yStart + "," + (width / 8) + "," + bitmap.getHeight() + "," + bitmapMode.getValue() + ",");
        addData(bitmapPrintBuff);
        addData(CRLF);
    }

    public synchronized void addErase(int xStart, int yStart, int xEnd, int yEnd) {
        addData("ERASE " + xStart + "," + yStart + "," + xEnd + "," + yEnd + "\r\n");
    }

    public synchronized void addReverse(int xStart, int yStart, int xEnd, int yEnd) {
        addData("REVERSE " + xStart + "," + yStart + "," + xEnd + "," + yEnd + "\r\n");
    }

    public synchronized void addQRCode(int x, int y, String ecc, int cellWidth, int mode, String mask) {
        // 'A' is always sent after cellWidth, then mode. The mask string ends up quoted as the
        // last field.
        addData("QRCODE "
                + x + ","
                + y + ","
                + ecc + ","
                + cellWidth + ","
                + 'A' + ","
                + mode + ","
                + "\"" + mask + "\"\r\n");
    }

    public synchronized void addQueryPrinterModel() {
        addData("~!T\r\n");
    }

    /**
     * VERSION followed by a line feed
     */
    public synchronized void addQueryPrinterVersion() {
        addDataLineFeed("VERSION");
    }

    public synchronized void addQueryPrinterStatus() {
        addData(getPrinterStatusBytes());
    }

    public synchronized void addResetPrinter() {
        byte[] gsI = new byte[5];
        gsI[0] = 27;
        gsI[1] = 33;
        gsI[2] = 82;
        gsI[3] = 13;
        gsI[4] = 10;
        addData(gsI);
    }

    public synchronized void addQueryPrinterLife() {
        addData("~!@\r\n");
    }

    public synchronized void addQueryPrinterMemory() {
        addData("~!A\r\n");
    }

    public synchronized void addQueryPrinterFile() {
        addData("~!F\r\n");
    }

    public synchronized void addQueryPrinterCodePage() {
        addData("~!I\r\n");
    }

    public synchronized void addPeel(boolean isOpen) {
        addData(new StringBuilder()
                .append("SET PEEL ")
                .append(isOpen ? "ON" : "OFF")
                .append("\r\n")
                .toString());
    }

    public synchronized void addTear(boolean isOpen) {
        addData(new StringBuilder()
                .append("SET TEAR ")
                .append(isOpen ? "ON" : "OFF")
                .append("\r\n")
                .toString());
    }

    /**
     * @deprecated please use {@code addCutter(int N)} or {@code addCutterPieces(short N)}
     * @param isOpen is open switch of cutter
     */
    @Deprecated
    public synchronized void addCutter(boolean isOpen) {
        // true sends the count 1 rather than ON.
        addData(new StringBuilder()
                .append("SET CUTTER ")
                .append(isOpen ? "1" : "OFF")
                .append("\r\n")
                .toString());
    }

    public synchronized void addCutter(int N) {
        String cmd;
        // Zero and negative values both send OFF. Only positive counts are passed through.
        if (N > 0) {
            cmd = "SET CUTTER " + N + "\r\n";
        } else {
            cmd = "SET CUTTER OFF\r\n";
        }
        addData(cmd);
    }

    public synchronized void addCutterBatch() {
        addData("SET CUTTER BATCH\r\n");
    }

    /**
     * @param N N=0, cut at the end of the print job. N≥1, cut after every N labels printed.
     */
    public synchronized void addCutterPieces(short N) {
        // Unlike addCutter(int), zero is sent as the number itself.
        addData("SET CUTTER " + N + "\r\n");
    }

    public synchronized void addReprint(boolean isOpen) {
        addData(new StringBuilder()
                .append("SET REPRINT ")
                .append(isOpen ? "ON" : "OFF")
                .append("\r\n")
                .toString());
    }

    public synchronized void addPrintKey(boolean isOpen) {
        addData(new StringBuilder()
                .append("SET PRINTKEY ")
                .append(isOpen ? "ON" : "OFF")
                .append("\r\n")
                .toString());
    }

    /**
     * @param N N=0; disable, N≥1; enable
     */
    public synchronized void addPrintKey(int N) {
        addData("SET PRINTKEY " + N + "\r\n");
    }

    public synchronized void addPartialCutter(boolean isOpen) {
        addData(new StringBuilder()
                .append("SET PARTIAL_CUTTER ")
                .append(isOpen ? "ON" : "OFF")
                .append("\r\n")
                .toString());
    }

    /**
     * @param mode ON/OFF/BATCH
     */
    public synchronized void addResponseMode(RESPONSE_MODE mode) {
        addData("SET RESPONSE " + mode.getValue() + "\r\n");
    }

    /**
     * @param fileName  less than 12 characters, include .BAS
     * @param fileBytes utf-8
     */
    public synchronized void addDownloadProgramFile(String fileName, byte[] fileBytes) {
        // Names not ending in ".BAS" are dropped without output, and the check is case-sensitive.
        // EOP marks the end of the program text.
        if (fileName.endsWith(".BAS")) {
            addData(String.format("DOWNLOAD \"%s\"\r\n", fileName));
            addData(fileBytes);
            addData("\r\nEOP\r\n");
        }
    }

    /**
     * @param fileName  8 characters, not include extension
     */
    public synchronized void addDownloadDataFile(String fileName, byte[] fileBytes) {
        // The length is taken from fileBytes, so the array must hold exactly the file contents. A
        // null array throws NullPointerException.
        addData(String.format("DOWNLOAD \"%s\",%d,", fileName, fileBytes.length));
        addData(fileBytes);
        addData(CRLF);
    }

    /**
     * @param fileName include extension
     */
    public synchronized void addDeleteFile(String fileName) {
        addData(String.format("KILL \"%s\"\r\n", fileName));
    }

    /**
     * @param fileName less than 12 characters, include .BAS
     */
    public synchronized void addRunProgramFile(String fileName) {
        // Like the download, only names ending in ".BAS" produce a RUN line.
        if (fileName.endsWith(".BAS")) {
            addData(String.format("RUN \"%s\"\r\n", fileName));
        }
    }

    /**
     * Put a bmp file stored in Flash ROM onto a label.
     *
     * @param x        x-start position
     * @param y        y-start position
     * @param bmpPath  The destination path and file name of 1-BPP or 24-BPP Windows BMP format. The file extension is always BMP.
     */
    public synchronized void addLoadBmpFile(int x, int y, String bmpPath) {
        addData(String.format("PUTBMP %d,%d,\"%s\"\r\n", x, y, bmpPath));
    }

    /**
     * Put a pcx file stored in Flash ROM onto a label.
     *
     * @param x        x-start position
     * @param y        y-start position
     * @param pcxPath  The fully qualified path and file name of a 1-BPP or 24-BPP ZSoft PCX file.
     */
    public synchronized void addLoadPcxFile(int x, int y, String pcxPath) {
        addData(String.format("PUTPCX %d,%d,\"%s\"\r\n", x, y, pcxPath));
    }

    public synchronized void addDownloadBMP(Bitmap bitmap, String fileName, int width) {
        width = (int) (Math.ceil(width / 8d) * 8);
        int height = width * bitmap.getHeight() / bitmap.getWidth();
        bitmap = BitmapUtil.resizeBitmap(bitmap, width, height);
        byte[] data = BitmapUtil.getDotMatrixOfBitmapForPrint(bitmap, false, false);

        // The buffer holds a 14-byte file header, a 40-byte info header and the dot data. No other
        // bytes are added.
        ByteBuffer bmpBuffer = ByteBuffer.allocate(14 + 40 + data.length);
        // BMP header fields are little-endian.
        bmpBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // header
        byte[] header = new byte[]{
                0x42, 0x4D
        };
        bmpBuffer.put(header);

        // Total file size, which is the 54 header bytes plus the data.
        bmpBuffer.putInt(54 + data.length);

        bmpBuffer.putShort((short) 0);

        bmpBuffer.putShort((short) 0);

        // Offset of the pixel data, placed directly after the two headers.
        bmpBuffer.putInt(54);
        // header end----

        // info
        bmpBuffer.putInt(40);
        bmpBuffer.putInt(width);
        bmpBuffer.putInt(height);
        // One plane and one bit per pixel.
        bmpBuffer.putShort((short) 1);
        bmpBuffer.putShort((short) 1);

        // No compression. The next field is the data size in bytes.
        bmpBuffer.putInt(0);
        bmpBuffer.putInt(data.length);

        bmpBuffer.putInt(width);
        bmpBuffer.putInt(height);
        bmpBuffer.putInt(0);
        bmpBuffer.putInt(0);

        // info end ----

        bmpBuffer.put(data);

        byte[] bitmapBytes = bmpBuffer.array();
        bmpBuffer.clear();

        // The length prefix counts the whole BMP, headers included. It is not just the dot data.
        addData("DOWNLOAD \"" + fileName + "\"," + bitmapBytes.length + ",");
        addData(bitmapBytes);
        addData(CRLF);
    }

    public synchronized void addEnableDoubleColorMode(boolean enable) {
        String enableHex;
        if (enable) {
            enableHex = "11";
        } else {
            enableHex = "55";
        }
        // Enable and disable differ only in the final byte.
        addData(HexUtil.bytes("1f 1b 1f a6 11 12 13 14 15 16 " + enableHex));
    }

    /**
     * @noinspection SpellCheckingInspection
     */
    public synchronized void addSetRedColorDensity(int density) {
        // Clamps to the range 1..100. For example, 0 becomes 1 and 150 becomes 100.
        if (density > 100) {
            density = 100;
        } else {
            density = Math.max(density, 1);
        }

        addData("RDARK " + density);
    }

    /**
     * @noinspection SpellCheckingInspection
     */
    public synchronized void addSetBlackColorDensity(int density) {
        // Same clamp as the red density, 1..100.
        if (density > 100) {
            density = 100;
        } else {
            density = Math.max(density, 1);
        }

        addData("BDARK  " + density);
    }

    /**
     *
     * @param color PRINT_COLOR_BLACK/PRINT_COLOR_RED
     */
    public synchronized void addSetPrintColor(int color) {
        this.addSetPrintColor(color, false, 1);
    }

    /**
     *
     * @param color PRINT_COLOR_BLACK/PRINT_COLOR_RED
     * @param settingBlack1 true/false
     * @param labelNumber 0 or 1
     */
    public synchronized void addSetPrintColor(int color, boolean settingBlack1, int labelNumber) {
        // Any color other than PRINT_COLOR_RED is treated as black in both branches.
        if (settingBlack1) {
            String commandName = "SETCOLOR ";
            commandName += color == PRINT_COLOR_RED ? "RED" : "BLACK";
            commandName += " " + labelNumber;
            addData(commandName);
        } else {
            String commandName = "SETLAYER ";
            // SETLAYER uses 0 for red and 1 for everything else.
            commandName += color == PRINT_COLOR_RED ? "0" : "1";
            addData(commandName);
        }
    }

    /**
     * Without the carriage return character
     */
    public synchronized void addData(String data) {
        byte[] dataByte = getBytes(data);
        addData(dataByte);
    }

    /**
     *
     * @param data command data
     */
    public synchronized void addDataLineFeed(String data) {
        byte[] dataByte = getBytes(data);
        addData(dataByte, true);
    }
}

package com.prideza.sdk2.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.annotation.Nullable;

import com.prideza.fimage.FImage;
import com.prideza.sdk2.util.BitmapUtil;
import com.prideza.sdk2.util.ThreadPool;
import com.prideza.sdk2.util.ZLibUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public  class Tspl extends Cmd {

    /**
     * Ends commands whose body is binary data, where the command text itself has no line ending.
     */
    private static final byte[] CRLF = new byte[] {0x0D, 0x0A};
    private static  final String TAG = "TscCommand";
    // Printing Settings
    public enum BITMAP_MODE {
        OVERWRITE(0),
        OR(1),
        XOR(2),
        /**
         * ZLIB压缩方式传输BITMAP
         */
        OVERWRITE_COMPRESS(3);

        private final int value;

        BITMAP_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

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
    //Character Fonts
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
    public static final String FONT_TSS24 = "TSS24.BF2"; //Simplified Chinese
    public static final String FONT_TST24 = "TST24.BF2"; //Traditional Chinese
    public static final String FONT_K = "K";             //Korean

    //Print orientation
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 90;
    public static final int ROTATION_180 = 180;
    public static final int ROTATION_360 = 360;

    //1D and 2D barcodes
    // Error level
    public static final String BARCODE_ERROR_LEVEL_LOW = "L";
    public static final String BARCODE_ERROR_LEVEL_MEDIUM = "M";
    public static final String BARCODE_ERROR_LEVEL_Q = "Q";
    public static final String BARCODE_ERROR_LEVEL_HEIGHT = "H";

    // BarCode Type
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

    /**
     * Character codes, not small integers: '1' is 49 and '2' is 50.
     */
    public static final int PRINT_COLOR_BLACK = '1';
    public static final int PRINT_COLOR_RED = '2';

    /**
     * ZLIB压缩BITMAP时的单字节点阵数量上限值
     */
    private static final int ZLIB_BITMAP_DOT_MAX = 147456;

    // A new array is built on each call, so callers can change the result without affecting later
    // calls.
    public static byte[] getPrinterStatusBytes() {
        return new byte[]{0x0D, 0x0A, 0x1B, (byte) '!', (byte) '?'};
    }

    public Tspl() {
    }

    /**
     * construct a {@code Tspl} instance with params below.
     * @param width - label width in mm
     * @param height - label height in mm
     * @param gap - label gap in mm
     */
    public Tspl(int width, int height, int gap) {
        // SIZE is queued before GAP, so both appear in that order at the start of the command
        // data.
        this.addSize(width, height);
        this.addGap(gap);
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
     * set gap width
     * @param gapInMm gap size in mm
     */
    public void addGap(int gapInMm) {
        // The second GAP value is always 0 mm.
        String cmd = "GAP " + gapInMm +
                " mm," +
                0 +
                " mm\r\n";
        addData(cmd);
    }

    /**
     * BLINE m,n
     * @param heightInMm black mark height
     */
    public void addBlineGap(int heightInMm) {
        String cmd = "BLINE " + heightInMm + " mm,0 mm\r\n";
        addData(cmd);
    }

    /**
     * set label size
     * @param width label width in mm
     * @param height label height in mm
     */
    public void addSize(int width, int height) {
        String cmd = "SIZE " + width + " mm," + height + " mm\r\n";
        addData(cmd);
    }

    /*The CASHDRAWER command performs a kickout from the cash drawer.*/
    public synchronized void addCashdrwer(int pin, int onTime, int offTime){
        String cmd = "CASHDRAWER " + pin +  ","+ onTime + "," + offTime + "\r\n";
        addData(cmd);
    }

    public synchronized void addOffset(int offset) {
        String cmd = "OFFSET " + offset + " mm\r\n";
        addData(cmd);
    }

    public synchronized void addSpeed(int speed) {
        String cmd = "SPEED " + speed + "\r\n";
        addData(cmd);
    }

    public synchronized void addDensity(int density) {
        String cmd = "DENSITY " + density + "\r\n";
        addData(cmd);
    }

    public synchronized void addDirection(boolean direction, boolean mirror) {
        String cmd = "DIRECTION " + (direction ? 1 : 0) + "," + (mirror ? 1 : 0) + "\r\n";
        addData(cmd);
    }

    public synchronized void addReference(int x, int y) {
        String cmd = "REFERENCE " + x + "," + y + "\r\n";
        addData(cmd);
    }

    public synchronized void addShif(int shift) {
        String cmd = "SHIFT " + shift + "\r\n";
        addData(cmd);
    }

    public synchronized void addCls() {
        String cmd = "CLS\r\n";
        addData(cmd);
    }

    /**
     *
     * @param n set the distance to be advanced
     */
    public synchronized void addFeed(int n) {
        String cmd = "FEED "  + n + "\r\n";
        addData(cmd);
    }

    /**
     *
     * @param n set the distance to be reversed the label
     */
    public synchronized void addBackFeed(int n) {
        String cmd = "BACKFEED "  + n + "\r\n";
        addData(cmd);
    }

    public synchronized void addFormFeed() {
        String cmd = "FORMFEED\r\n";
        addData(cmd);
    }
    public synchronized void addHome(){
        String cmd = "HOME\r\n";
        addData(cmd);
    }

    /**
     *
     * @param sets number of sets
     * @param copies number of copies
     */
    public synchronized void addPrint(int sets, int copies) {
        String cmd = "PRINT "  + sets + "," + copies+ "\r\n";
        addData(cmd);
    }

    /**
     *
     * @param n number of labels
     */
    public synchronized void addPrint(int n) {
        String cmd = "PRINT "  + n + "\r\n";
        addData(cmd);
    }

    /**
     *
     * @param n code page name
     */
    public synchronized void addCodePage(String n) {
        String cmd = "CODEPAGE " + n + "\r\n";
        addData(cmd);
    }

    /**
     *
     * @param level  buzzer level
     * @param duration  buzzer beep interval
     */
    public synchronized void addSound(int level, int duration) {
        String cmd = "SOUND "  + level + "," + duration+ "\r\n";
        addData(cmd);
    }

    public synchronized void addLimitFeed(int n) {
        String cmd = "LIMITFEED "  + n + "\r\n";
        addData(cmd);
    }

    public synchronized void addSelfTest() {
        String cmd = "SELFTEST\r\n";
        addData(cmd);
    }

    /**
     *
     * @param x line x origin
     * @param y line y origin
     * @param width line width
     * @param height line height
     */
    public synchronized void addBar(int x, int y, int width, int height) {
        String cmd = "BAR "  + x + "," + y+ "," + width + "," + height + "\r\n";
        addData(cmd);
    }

    /**
     *
     * @param x text x origin
     * @param y text y origin
     * @param font  text font style<br>
     *              {@link Tspl#FONT_1} <br>
     *              {@link Tspl#FONT_2} <br>
     *              {@link Tspl#FONT_3} <br>
     *              {@link Tspl#FONT_4} <br>
     *              {@link Tspl#FONT_5} <br>
     *              {@link Tspl#FONT_6} <br>
     *              {@link Tspl#FONT_7} <br>
     *              {@link Tspl#FONT_8} <br>
     *              {@link Tspl#FONT_9} <br>
     *              {@link Tspl#FONT_10} <br>
     *              {@link Tspl#FONT_TSS24} <br>
     *              {@link Tspl#FONT_TST24} <br>
     *              {@link Tspl#FONT_K} <br>
     * @param rotation Text rotation <br>
     *                 {@link Tspl#ROTATION_0} <br>
     *                 {@link Tspl#ROTATION_90} <br>
     *                 {@link Tspl#ROTATION_180} <br>
     *                 {@link Tspl#ROTATION_360} <br>
     * @param xMul  Horizontal font multiplication
     * @param yMul  Vertical font multiplication
     * @param content Printable characters
     */
    public synchronized void addText(int x, int y, String font, int rotation,
                                     int xMul, int yMul, String content) {
        String cmd = "TEXT "  + x + "," + y+ "," + "\"" + font + "\"" + ","
                + rotation+ "," + xMul + "," + yMul + "," + "\"" + content.replace("\"", "\\[\"]") + "\"" + "\r\n";
        addData(cmd);
    }

    /**
     *
     * @param x x origin, negative values are treated as 0
     * @param y y origin, negative values are treated as 0
     * @param scaleFactor   scale applied to the rendered text bitmap
     * @param fontSize  text size
     * @param text printable characters
     * @param typeface  font used to render the text
     */
    public synchronized void addTextByBitmap(int x, int y, int scaleFactor, int fontSize, @Nullable String text, @Nullable Typeface typeface) {
        if(text != null && text.length() > 0) {
            Paint pen = new Paint();
            // Anti-aliasing is off, so the glyph edges stay pure black or white before they are
            // converted to dots.
            pen.setAntiAlias(false);
            pen.setTypeface(typeface);
            pen.setColor(Color.BLACK);
            pen.setTextSize(fontSize);
            Paint.FontMetrics metrics = pen.getFontMetrics();
            // The bitmap is sized to the measured text: the width comes from measureText and the
            // height from descent minus ascent, truncated to whole pixels.
            Bitmap bitmap = Bitmap.createBitmap((int) pen.measureText(text),
                    (int) (metrics.descent - metrics.ascent), Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            // The baseline sits at |ascent|, so descenders end inside the descent rows below it.
            canvas.drawText(text, 0, Math.abs(metrics.ascent), pen);

            Bitmap scaledBitmap = BitmapUtil.scale(bitmap, scaleFactor);
            int width = scaledBitmap.getWidth();
            // The scaled bitmap's own width is passed in, so addBitmap only pads it up to a
            // multiple of 8. OR mode is used, so the synchronized caller never takes the latch
            // path.
            addBitmap(x, y, scaledBitmap, width, BITMAP_MODE.OR, false);
        }
    }

    /**
     *
     * @param x barcode x origin
     * @param y barcode y origin
     * @param type barcode type  <br>
     *             {@link Tspl#BARCODE_CODE_128} <br>
     *             {@link Tspl#BARCODE_CODE_128M} <br>
     *             {@link Tspl#BARCODE_CODE_EAN128} <br>
     *             {@link Tspl#BARCODE_CODE_25} <br>
     *             {@link Tspl#BARCODE_CODE_25C} <br>
     *             {@link Tspl#BARCODE_CODE_39} <br>
     *             {@link Tspl#BARCODE_CODE_39C} <br>
     *             {@link Tspl#BARCODE_CODE_93} <br>
     *             {@link Tspl#BARCODE_CODE_EAN13} <br>
     *             {@link Tspl#BARCODE_CODE_EAN13_2} <br>
     *             {@link Tspl#BARCODE_CODE_EAN13_5} <br>
     *             {@link Tspl#BARCODE_CODE_EAN8} <br>
     *             {@link Tspl#BARCODE_CODE_EAN8_2} <br>
     *             {@link Tspl#BARCODE_CODE_EAN8_5} <br>
     *             {@link Tspl#BARCODE_CODE_CODEBAR} <br>
     *             {@link Tspl#BARCODE_CODE_POST} <br>
     *             {@link Tspl#BARCODE_CODE_UPCA} <br>
     *             {@link Tspl#BARCODE_CODE_UPCA_2} <br>
     *             {@link Tspl#BARCODE_CODE_UPCA_5} <br>
     *             {@link Tspl#BARCODE_CODE_UPCE13} <br>
     *             {@link Tspl#BARCODE_CODE_UPCE13_2} <br>
     *             {@link Tspl#BARCODE_CODE_UPCE13_5} <br>
     *             {@link Tspl#BARCODE_CODE_CPOST} <br>
     *             {@link Tspl#BARCODE_CODE_MSI} <br>
     *             {@link Tspl#BARCODE_CODE_MSIC} <br>
     *             {@link Tspl#BARCODE_CODE_PLESSEY} <br>
     *             {@link Tspl#BARCODE_CODE_ITF14} <br>
     *             {@link Tspl#BARCODE_CODE_EAN14} <br>
     * @param height Barcode height
     * @param readable Human readable
     * @param rotation Barcode orientation
     * @param content barcode context
     */
    public synchronized void add1DBarcode(int x, int y, String type, int height, boolean readable, int rotation, String content) {
        // The narrow and wide widths are fixed at 2 here; use the overload below to set them.
        String cmd = "BARCODE "  + x + "," + y+ "," + "\"" + type + "\"" + ","
                + height+ "," + (readable?1:0) + "," + rotation + "," + 2 + "," + 2 +
                "," + "\"" + content + "\"" + "\r\n";
        addData(cmd);
    }

    /**
     *
     * @param x barcode x origin
     * @param y barcode y origin
     * @param type barcode type  <br>
     *             {@link Tspl#BARCODE_CODE_128} <br>
     *             {@link Tspl#BARCODE_CODE_128M} <br>
     *             {@link Tspl#BARCODE_CODE_EAN128} <br>
     *             {@link Tspl#BARCODE_CODE_25} <br>
     *             {@link Tspl#BARCODE_CODE_25C} <br>
     *             {@link Tspl#BARCODE_CODE_39} <br>
     *             {@link Tspl#BARCODE_CODE_39C} <br>
     *             {@link Tspl#BARCODE_CODE_93} <br>
     *             {@link Tspl#BARCODE_CODE_EAN13} <br>
     *             {@link Tspl#BARCODE_CODE_EAN13_2} <br>
     *             {@link Tspl#BARCODE_CODE_EAN13_5} <br>
     *             {@link Tspl#BARCODE_CODE_EAN8} <br>
     *             {@link Tspl#BARCODE_CODE_EAN8_2} <br>
     *             {@link Tspl#BARCODE_CODE_EAN8_5} <br>
     *             {@link Tspl#BARCODE_CODE_CODEBAR} <br>
     *             {@link Tspl#BARCODE_CODE_POST} <br>
     *             {@link Tspl#BARCODE_CODE_UPCA} <br>
     *             {@link Tspl#BARCODE_CODE_UPCA_2} <br>
     *             {@link Tspl#BARCODE_CODE_UPCA_5} <br>
     *             {@link Tspl#BARCODE_CODE_UPCE13} <br>
     *             {@link Tspl#BARCODE_CODE_UPCE13_2} <br>
     *             {@link Tspl#BARCODE_CODE_UPCE13_5} <br>
     *             {@link Tspl#BARCODE_CODE_CPOST} <br>
     *             {@link Tspl#BARCODE_CODE_MSI} <br>
     *             {@link Tspl#BARCODE_CODE_MSIC} <br>
     *             {@link Tspl#BARCODE_CODE_PLESSEY} <br>
     *             {@link Tspl#BARCODE_CODE_ITF14} <br>
     *             {@link Tspl#BARCODE_CODE_EAN14} <br>
     * @param height Barcode height
     * @param readable Human readable
     * @param rotation Barcode orientation
     * @param narrow Barcode small units of width
     * @param wide Barcode big units of width
     * @param content Barcode context
     */
    public synchronized void add1DBarcode(int x, int y, String type, int height, boolean readable, int rotation,
                                          int narrow, int wide, String content) {
        String cmd = "BARCODE "  + x + "," + y+ "," + "\"" + type + "\"" + ","
                + height+ "," + (readable?1:0) + "," + rotation + "," + narrow + "," + wide +
                "," + "\"" + content + "\"" + "\r\n";
        addData(cmd);
    }

    /**
     *
     * @param x1 The x start point of a box
     * @param y1 The y start point of a box
     * @param x2 The x end point of a box
     * @param y2 The y end point of a box
     * @param lineThickness The width of thickness in dot
     */
    public synchronized void addBox(int x1, int y1, int x2, int y2, int lineThickness) {
        String cmd = "BOX "  + x1 + "," + y1+ "," + x2+ "," + y2 + "," + lineThickness + "\r\n";
        addData(cmd);
    }

    /**
     *
     * @param x Image x origin
     * @param y Image y origin
     * @param srcBitmap Bitmap source
     * @param width Bitmap width
     * @param bitmapMode {@link BITMAP_MODE}
     * @param binary set bitmap black and white theme
     */
    public void addBitmap(int x, int y, Bitmap srcBitmap, final int width,
                          BITMAP_MODE bitmapMode, boolean binary) {
        if(srcBitmap == null){
            return;
        }
        if(x < 0) {x = 0;}
        if(y < 0) {y = 0;}

        // Rounds the width up to whole bytes, since each byte of bitmap data carries 8 dots; for
        // example, a width of 100 becomes ceil(12.5) * 8 = 104 dots, sent as 104 / 8 = 13 bytes
        // per row.
        final int newWidth = (int) Math.ceil(width / 8.0) * 8;
        // Scales the height by the same factor as the width, in integer arithmetic with the
        // multiply first; for example, a 200 x 50 source at width 104 gives 50 * 104 / 200 = 26
        // rows.
        Bitmap newBitmap = BitmapUtil.resizeBitmap(srcBitmap, newWidth, srcBitmap.getHeight() * newWidth /
                srcBitmap.getWidth());
        Bitmap algBitmap = FImage.threshold(newBitmap, 0.0F, 1.0F, binary);

        if (bitmapMode == BITMAP_MODE.OVERWRITE_COMPRESS) {
            // Rows per chunk, chosen so that each chunk holds at most ZLIB_BITMAP_DOT_MAX dots. At
            // width 576 this gives 256 rows per chunk, which is 18432 bytes before compression.
            int cutLineHeight = ZLIB_BITMAP_DOT_MAX / newWidth;
            List<Bitmap> partBitmap = BitmapUtil.cutBitmapByHeight(algBitmap, cutLineHeight);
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
                    // A chunk whose task failed stays null and emits nothing. y advances only
                    // for chunks that were written.
                    if (zLibCompressBuff != null) {
                        int realCutHeight = tempBitmap.getHeight();
                        // The length field is the compressed byte count, so the printer knows
                        // where the binary payload ends before the trailing CR LF.
                        addData("BITMAP " + x + "," + y + "," + (newWidth / 8) + "," + tempBitmap.getHeight() + "," + bitmapMode.getValue() + "," + zLibCompressBuff.length + ",");
                        addData(zLibCompressBuff);
                        addData(CRLF);
                        // Stacks the next chunk directly below this one, so the pieces form the
                        // original image.
                        y = y + realCutHeight;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        } else {
            // The raw header has no length field; the receiver reads (newWidth / 8) * height bytes
            // after the final comma.
            byte[] bitmapData = BitmapUtil.getDotMatrixOfBitmapForPrint(algBitmap, false, false);
            String text = "BITMAP " + x + "," + y + "," + (newWidth / 8) + "," +
                    algBitmap.getHeight() + "," + bitmapMode.value + "," ;
            addData(text);
            addData(bitmapData);
            // The binary payload is followed by CRLF to end the command line.
            addData(CRLF);
        }
    }

    /**
     *
     * @param x1 The x start point of an area
     * @param y1 The y start point of an area
     * @param x2 The x end point of an area
     * @param y2 The y end point of an area
     */
    public synchronized void addErase(int x1, int y1, int x2, int y2) {
        String cmd = "ERASE "  + x1 + "," + y1+ "," + x2+ "," + y2 + "\r\n";
        addData(cmd);
    }

    /**
     *
     * @param x1 The x start point of an area
     * @param y1 The y start point of an area
     * @param x2 The x end point of an area
     * @param y2 The y end point of an area
     */
    public synchronized void addReverse(int x1, int y1, int x2, int y2) {
        String cmd = "REVERSE "  + x1 + "," + y1+ "," + x2+ "," + y2 + "\r\n";
        addData(cmd);
    }

    /**
     *  // QR Code
     * @param x x origin
     * @param y y origin
     * @param eccLevel error level
     * @param cellWidth QR Code module width
     * @param rotation print orientation
     * @param content printable characters
     */
    public synchronized void addQRCode(int x, int y, String eccLevel, int cellWidth, int rotation, String content) {
            // 'A' follows a String, so it is appended as the letter A, not its numeric code.
            String cmd = "QRCODE " + x + "," + y + "," + eccLevel + "," + cellWidth + "," + 'A' + "," + rotation + "," +
            "\"" + content + "\"" + "\r\n";
            addData(cmd);
    }

    /**
     * 查询打印机当前的型号
     */
    public synchronized void addQueryPrinterModel() {
        addData("~!T\r\n");

    }

    /**
     * VERSION followed by a line feed
     */
    public synchronized void addQueryPrinterVersion() {
        addDataLineFeed("VERSION");
    }

    /**
     * 查询打印机状态
     */
    public synchronized void addQueryPrinterStatus() {
        addData(new byte[]{0x1b, '!', '?', 0x0D, 0x0A});
    }

    /*
    Send this command to Reset the printer.
*/
    public synchronized void addResetPrinter(){

        addData(new byte[]{0x1B, '!', 'R', 0x0D, 0x0A});

    }

    /**
     * 查询打印机剩余寿命
     */
    public synchronized void addQueryPrinterLife() {
        addData("~!@\r\n");

    }

    /**
     * 查询打印机内存信息
     */
    public synchronized void addQueryPrinterMemory() {
        addData("~!A\r\n");

    }

    /**
     * 查询文件列表
     */
    public synchronized void addQueryPrinterFile() {
        addData("~!F\r\n");

    }

    public synchronized void addQueryPrinterCodePage() {
        addData("~!I\r\n");

    }

    public synchronized void addPeel(boolean enable){
        String cmd = "SET PEEL " + (enable?"ON":"OFF") + "\r\n";
        addData(cmd);
    }

    public synchronized void addTear(boolean enable){
        String cmd = "SET TEAR " + (enable?"ON":"OFF") + "\r\n";
        addData(cmd);
    }

    /**
     * ****************** TSPL_EXTERN_COMMAND *******************
     */

    /**
     * 切刀开关
     * @param enable  <br>
     *                Boolean.TRUE：  is_cutting <br>
     *                Boolean.FALSE：  is_non_cutting   <br>
     */
    @Deprecated
    public synchronized void addCutter(boolean enable){
        // true sends cutter mode 1, the same as addCutter(1); false sends OFF.
        String cmd = "SET CUTTER " + (enable?"1":"OFF") +"\r\n";
        addData(cmd);
    }

    /**
     * CUTTER OFF：不切纸 (enable &lt;= 0)<br>
     * CUTTER 1：切纸每一个 Label<br>
     * CUTTER 2：切纸每两个 Label<br>
     * @param enable int
     */
     public synchronized void addCutter(int enable){

       String cmd = null;
       // Any count of 0 or less turns the cutter off instead of sending a non-positive number.
       if(enable >0){
           cmd = "SET CUTTER " + enable +"\r\n";
       }else {
           cmd = "SET CUTTER OFF" +"\r\n";
       }
       addData(cmd);
     }

    /**
     * 进入Batch模式
     */
    public synchronized void addCutterBatch(){
        String cmd = "SET CUTTER BATCH\r\n";
        addData(cmd);
    }
    /**
     * batch模式下的切刀数
     */
    public synchronized void addCutterPieces(short number){
        String cmd = "SET CUTTER " + number + "\r\n";
        addData(cmd);
    }

    /**
     * 重印开关 <br>
     * @param enable  <br>
     *                Boolean.TRUE：  enable reprint. <br>
     *                Boolean.FALSE：  disable reprint.  <br>
     */
    public synchronized void addReprint(boolean enable){
        String cmd = "SET REPRINT " + (enable?"ON":"OFF") + "\r\n";
        addData(cmd);
    }

    /**
     * 打印键开关
     * @param state ON / OFF
     */
     public synchronized void addPrintKey(boolean state){
        String cmd = "SET PRINTKEY "+ (state?"ON":"OFF")+"\r\n";
        addData(cmd);
     }

    /**
     * 打印键设置
     * @param keyValue 数值
     */
    public synchronized void addPrintKey(int keyValue){
        String cmd = "SET PRINTKEY " + keyValue + "\r\n";
        addData(cmd);
    }

    /**
     * 部分切断开关<br>
     * @param state  <br>
     *               Boolean.TRUE：  部分切断 <br>
     *               Boolean.FALSE：  非部分切断   <br>
     */
    public synchronized void addPartialCutter(boolean state){
        String cmd = "SET PARTIAL_CUTTER "+ (state?"ON":"OFF")+"\r\n";
        addData(cmd);
    }

    /**
     * 是否返回相应状态
     * @param mode respond mode
     */
    public synchronized void addResponseMode(RESPONSE_MODE mode) {
        String cmd = "SET RESPONSE " + mode.getValue() + "\r\n";
        addData(cmd);
    }

    /* *********************** TSPL_EXTERN_FILE ******************************* */

    /**
     * 下载一般档<br>
     *
     * @param name 下载档名
     * @param data 下载資料
     */
    public synchronized void addDownloadProgramFile(String name, byte[] data) {
        /** Program File **/
        if (name.endsWith(".BAS")) {
            // Program files are framed by EOP instead of a byte count. Names not ending in ".BAS"
            // (case-sensitive) are silently ignored.
            addData(String.format("DOWNLOAD \"%s\"\r\n", name));
            addData(data);
            addData("\r\nEOP\r\n");
        }
    }

    /**
     * 下载資料档<br>
     *
     * @param name 下载档名
     * @param dat  二进制下载資料
     */
    public synchronized void addDownloadDataFile(String name, byte[] dat) {
        /** Data File **/
        addData(String.format("DOWNLOAD \"%s\",%d,", name, dat.length));
        addData(dat);
        addData(CRLF);
    }

    /**
     * 删除文件
     *
     * @param name 文件名
     */
    public synchronized void addDeleteFile(String name) {
        addData(String.format("KILL \"%s\"\r\n", name));
    }

    /**
     * 运行程式档
     * @param name 文件名
     */
    public synchronized void addRunProgramFile(String name) {
         // As with downloads, only names ending in ".BAS" produce a RUN command; any other name
         // sends nothing.
         if (name.endsWith(".BAS")) {
             addData(String.format("RUN \"%s\"\r\n", name));
         }
    }

    /**
     * 载入点阵图并列印<br>
     *
     * @param x    x origin
     * @param y    y origin
     * @param name 文件名
     */
    public synchronized void addLoadBmpFile(int x, int y, String name) {
        addData(String.format("PUTBMP %d,%d,\"%s\"\r\n", x, y, name));
    }

    /**
     * 载入PCX档并列印<br>
     *
     * @param x    x origin
     * @param y    y origin
     * @param name 文件名
     */
    public synchronized void addLoadPcxFile(int x, int y, String name) {
            addData(String.format("PUTPCX %d,%d,\"%s\"\r\n", x, y, name));
    }

    /**
     * 下载一张标准的BMP黑白图像位档.
     *
     * @param bitmap 点阵图
     * @param ext    下载档名
     * @param width  图像宽度
     */
    public synchronized void addDownloadBMP(Bitmap bitmap, String ext, int width) {
        // Same byte alignment as addBitmap: a width of 100 becomes 104 dots.
        final int newWidth = (int) Math.ceil(width / 8.0) * 8;
        // The height is computed in double and then truncated; for example, a 200 x 50 source at
        // width 104 gives (int) 26.0 = 26.
        final int newHeight = (int) (bitmap.getHeight() * (double) newWidth / bitmap.getWidth());

        byte[] algorithmBitmapBits = BitmapUtil.getDotMatrixOfBitmapForPrint(BitmapUtil.resizeBitmap(bitmap, newWidth, newHeight), false, false);

        // 54 is the 14-byte file header plus the 40-byte BITMAPINFOHEADER. Both the total-size
        // field and the offset field below depend on it.
        ByteBuffer byteBuffer = ByteBuffer.allocate(algorithmBitmapBits.length + 54);
        // BMP header fields are little-endian.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        //DIB file header
        byteBuffer.put(new byte[]{0x42, 0x4D});
        //文件总大小
        byteBuffer.putInt(algorithmBitmapBits.length + 54);
        //保留字
        byteBuffer.putShort((short) 0);
        byteBuffer.putShort((short) 0);
        //位图数据起始位置
        byteBuffer.putInt(54);

        //BITMAPINFOHEADER 40Byte
        //BITMAPINFOHEADER SIZE
        byteBuffer.putInt(0x28);
        //位图宽
        byteBuffer.putInt(newWidth);
        //位图高
        byteBuffer.putInt(newHeight);
        //占用平面
        byteBuffer.putShort((short) 1);
        //单像素占比特数
        byteBuffer.putShort((short) 1);
        //压缩形式 BI_RGB
        byteBuffer.putInt(0);
        //图片数据大小
        byteBuffer.putInt(algorithmBitmapBits.length);
        //X 分辨率
        byteBuffer.putInt(newWidth);
        //Y 分辨率
        byteBuffer.putInt(newHeight);

        //number of colors (0 = default 2 ^ n)
        byteBuffer.putInt(0);
        //important colors (0 = all colors important)
        byteBuffer.putInt(0);
        //单色位档不需要 color palette
        // A positive height means BMP rows run bottom-up, so the dot rows go in from the last one.
        for (int row = newHeight - 1; row >= 0; row--) {
            byteBuffer.put(algorithmBitmapBits, row * newWidth / 8, newWidth / 8);
        }

        byte[] dibBytes = byteBuffer.array();

        // clear() only resets the position and limit; dibBytes is the buffer's backing array, so
        // its contents are unaffected.
        byteBuffer.clear();

        // The data file form of DOWNLOAD states the byte count, so the receiver knows where the
        // binary data ends before the CRLF.
        addData("DOWNLOAD \"" + ext + "\"," + dibBytes.length + ",");
        addData(dibBytes);
        addData(CRLF);
    }

    /**
     * enable printing double color
     * @param open dual color printing
     */
    public synchronized void addEnableDoubleColorMode(boolean open) {
        byte[] data = new byte[6];
        data[0] = 0x1F;
        data[1] = 0x1B;
        data[2] = 0x1F;
        data[3] = 0x62;
        data[4] = 0x05;
        // The last byte switches dual color on (1) or off (0) after a fixed five-byte prefix.
        data[5] = (byte) (open ? 0x01 : 0x00);
        addData(data);
    }

    /**
     * set red theme color density
     * @param density clamped to the range 1 to 3
     */
    public synchronized void addSetRedColorDensity(int density) {
        // Clamps the density to 1..3; for example, 5 becomes 3 and 0 becomes 1.
        if(density > 3) {
            density = 3;
        } else if(density < 1) {
            density = 1;
        }
        //Set	ESC US b EFFECT_FUNC_SET n1 n2 (n2=7)
        byte[] data = new byte[8];
        data[0] = 0x1F;
        data[1] = 0x1B;
        data[2] = 0x1F;
        data[3] = 0x62;
        data[4] = 0x06;
        // Byte 6 selects the red setting (1); the black variant below sends 0 here with the same
        // prefix.
        data[5] = 0x07;
        data[6] = 0x01;
        data[7] = (byte) density;
        addData(data);
    }

    /**
     * set black theme color density
     * @param density clamped to the range 1 to 3
     */
    public synchronized void addSetBlackColorDensity(int density) {
        // Clamps the density to 1..3; for example, 5 becomes 3 and 0 becomes 1.
        if(density > 3) {
            density = 3;
        } else if(density < 1) {
            density = 1;
        }
        //Set	ESC US b EFFECT_FUNC_SET n1 n2 (n2=7)
        byte[] data = new byte[8];
        data[0] = 0x1F;
        data[1] = 0x1B;
        data[2] = 0x1F;
        data[3] = 0x62;
        data[4] = 0x06;
        data[5] = 0x07;
        // Byte 6 is 0 for black, where the red variant sends 1.
        data[6] = 0x00;
        data[7] = (byte) density;
        addData(data);
    }

    /**
     * set print theme color
     * @param color
     *        {@link #PRINT_COLOR_BLACK}<br>
     *        {@link #PRINT_COLOR_RED}<br>
     *        default is {@link #PRINT_COLOR_BLACK}
     */
    public synchronized void addSetPrintColor(int color){
        // The color constants are the characters '1' (49) and '2' (50), not the numbers 1 and 2.
        // Passing 1 or 2 falls back to black.
        if(color != PRINT_COLOR_BLACK && color != PRINT_COLOR_RED) {
            color = PRINT_COLOR_BLACK;
        }

        // Red maps to SET COLOR ON and black to OFF.
        String cmd = "SET COLOR " + (color == PRINT_COLOR_BLACK ? "OFF" : "ON") + "\r\n";
        addData(cmd);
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
            addDataLineFeed(commandName);
        } else {
            String commandName = "SETLAYER ";
            // SETLAYER uses 0 for red and 1 for everything else.
            commandName += color == PRINT_COLOR_RED ? "0" : "1";
            addDataLineFeed(commandName);
        }
    }

    /**
     * base data write
     * @param cmd Tspl code or data
     */
    public synchronized void addData(String cmd) {
        if(cmd != null && cmd.length() > 0){
            try {
                // Text is encoded as GB18030 so Chinese characters for the TSS24/TST24 fonts reach
                // the printer as multibyte codes. Null or empty strings add nothing, and an
                // encoding failure only logs, so nothing is appended.
                byte[] data = cmd.getBytes("GB18030");
                addData(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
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

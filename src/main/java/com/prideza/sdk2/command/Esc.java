package com.prideza.sdk2.command;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.prideza.fimage.FImage;
import com.prideza.sdk2.util.BitmapUtil;
import com.prideza.sdk2.util.HexUtil;
import com.prideza.sdk2.util.KLog;

import java.nio.charset.Charset;

/**
 * ESC/POS command
 */
public class Esc extends Cmd {

    /**
     * Each public method encodes one command as bytes and passes them to addData from Cmd. The
     * object also tracks page mode and kanji mode itself, so mode-gated commands can be dropped
     * and kanji switches are sent only on a change.
     */
    private static final String TAG = "Esc";

    private static final byte LF = 0x0A;
    private static final byte ESC = 0x1B;
    private static final byte FS = 0x1C;
    private static final byte GS = 0x1D;
    private static final byte RT = 0x10;
    private static final byte NUL = 0x00;

    /**
     * Text, barcode and QR strings all use this charset. ASCII takes one byte and CJK characters
     * two or four, so every length field counts bytes.
     */
    private static final Charset DEFAULT_CHARSET = Charset.forName("GB18030");

    /**
     * Set by setEnterPageMode and cleared by initPrinter and printAndExitPageMode. Commands gated
     * by assertPageMode or assertStandardMode log and send nothing when the flag disagrees.
     */
    private boolean isPageMode = false;
    private boolean isKanjiMode = true;

    /**
     * These annotations declare no values or retention, so they only label which constant group a
     * parameter expects; any int compiles.
     */
    public @interface TextFont {
    }

    public @interface TextUnderLine {
    }

    public @interface Align {
    }

    public @interface TextColor {
    }

    public @interface CharacterSet {
    }

    public @interface CodePage {
    }

    public @interface BarcodeType {
    }

    public @interface BarcodeHumanReadTextLocation {
    }

    public @interface QrcodeErrorLevel {
    }

    public @interface PrintBehavior {
    }

    public @interface BitmapMode {
    }

    public @interface CutMode {
    }

    public @interface PrintColor {
    }

    public @interface BitmapMode1 {
    }

    public @interface PrintDirection {
    }

    /**
     * Logs and returns false instead of throwing, so callers skip the command without error.
     */
    private boolean assertPageMode() {
        if (!isPageMode) {
            KLog.e(TAG, "This command is only enabled in page mode.");
            return false;
        }
        return true;
    }

    private boolean assertStandardMode() {
        if (isPageMode) {
            KLog.e(TAG, "This command is only enabled in standard mode.");
            return false;
        }
        return true;
    }

    //<editor-fold desc="Get the printer status in real time">
    public static byte[] getPrinterStatusBytes() {
        // Static so the bytes can be built without an Esc instance; getPrinterStatus() appends
        // these same four bytes.
        return new byte[]{0x0D, LF, ESC, 0x76};
    }
    //</editor-fold>

    /**
     * Switch between kanji mode (FS &) and non-kanji mode (FS .), only sent when the mode changes
     */
    private void setTextFontKanji(boolean isKanjiMode) {
        // Bytes go out only on a change of state. isKanjiMode starts true, so the first non-kanji
        // font request sends FS . and the first kanji request sends nothing. Only this method
        // updates the flag.
        if (this.isKanjiMode == isKanjiMode) {
            return;
        }
        this.isKanjiMode = isKanjiMode;
        if (isKanjiMode) {
            addData(new byte[]{FS, 0x26});
        } else {
            addData(new byte[]{FS, 0x2e});
        }
    }

    private int booleanInt(boolean keyValue) {
        return keyValue ? 1 : 0;
    }

    /**
     * Clamps into [min, max]; if min exceeds max the result is always max.
     */
    private int rangeLimit(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    //<editor-fold desc="Commands">
    public static final int TEXT_FONT_24_PX = 0x00;
    public static final int TEXT_FONT_17_PX = 0x01;
    public static final int TEXT_FONT_KANJI = 100;// Not a native command parameter; setTextFont(@TextFont int font) treats it as a switch to kanji mode.

    public static final int TEXT_BOLD = 0x08;
    public static final int TEXT_TWICE_HEIGHT = 0x10;
    public static final int TEXT_TWICE_WIDTH = 0x20;
    public static final int TEXT_STRICKOUT = 0x40;
    public static final int TEXT_UNDERLINE = 0x80;

    public static final int ALIGN_LEFT = 0x00;
    public static final int ALIGN_CENTER = 0x01;
    public static final int ALIGN_RIGHT = 0x02;

    public static final int TEXT_COLOR_BLACK = 0x00;
    public static final int TEXT_COLOR_WHITE = 0x01;

    public static final int TEXT_CHARACTERS_USA = 0;
    public static final int TEXT_CHARACTERS_FRANCE = 1;
    public static final int TEXT_CHARACTERS_GERMANY = 2;
    public static final int TEXT_CHARACTERS_UK = 3;
    public static final int TEXT_CHARACTERS_DENMARK1 = 4;
    public static final int TEXT_CHARACTERS_SWEDEN = 5;
    public static final int TEXT_CHARACTERS_ITALY = 6;
    public static final int TEXT_CHARACTERS_SPAIN1 = 7;
    public static final int TEXT_CHARACTERS_JAPAN = 8;
    public static final int TEXT_CHARACTERS_NORWAY = 9;
    public static final int TEXT_CHARACTERS_DENMARK2 = 10;
    public static final int TEXT_CHARACTERS_SPAIN2 = 11;
    public static final int TEXT_CHARACTERS_LATIN_AMERICA = 12;
    public static final int TEXT_CHARACTERS_KOREAN = 13;
    public static final int TEXT_CHARACTERS_CROATIA = 14;
    public static final int TEXT_CHARACTERS_CHINA = 15;

    public static final int TEXT_UNDERLINE_NONE = 0;
    public static final int TEXT_UNDERLINE_1_PX = 1;
    public static final int TEXT_UNDERLINE_2_PX = 2;

    // Code pages
    public static final int CODE_PAGE_STD_EUROPE = 0x00;
    public static final int CODE_PAGE_KATAKANA = 0x01;
    public static final int CODE_PAGE_MULTI_LINGUA1 = 0x02;
    public static final int CODE_PAGE_PORTUGUESE = 0x03;
    public static final int CODE_PAGE_CANADIAN = 0x04;
    public static final int CODE_PAGE_NORDIC = 0x05;
    public static final int CODE_PAGE_WEST_EUROPE = 0x06;
    public static final int CODE_PAGE_GREEK = 0x07;
    public static final int CODE_PAGE_HEBREW1 = 0x08;
    public static final int CODE_PAGE_EAST_EUROPE = 0x09;
    public static final int CODE_PAGE_IRAN = 0x0A;
    public static final int CODE_PAGE_WPC1252 = 0x10;
    public static final int CODE_PAGE_CYRILLIC2 = 0x11;
    public static final int CODE_PAGE_LATIN2 = 0x12;
    public static final int CODE_PAGE_PC858 = 0x13;
    public static final int CODE_PAGE_IRAN2 = 0x14;
    public static final int CODE_PAGE_LATVIAN = 0x15;
    public static final int CODE_PAGE_ARABIC = 0x16;
    public static final int CODE_PAGE_1251 = 0x17;
    public static final int CODE_PAGE_PC747 = 0x18;
    public static final int CODE_PAGE_WPC1257 = 0x19;
    public static final int CODE_PAGE_VIETNAM = 0x1B;
    public static final int CODE_PAGE_PC864 = 0x1C;
    public static final int CODE_PAGE_PC1001 = 0x1D;
    public static final int CODE_PAGE_UYGUR = 0x1E;
    public static final int CODE_PAGE_HEBREW2 = 0x1F;
    public static final int CODE_PAGE_ISRAEL = 0x20;
    public static final int CODE_PAGE_WPC1257_N = 0x23;
    public static final int CODE_PAGE_THAI = 0xFF;

    // One-dimensional code
    public static final int BARCODE_UPC_A = 0x41;
    public static final int BARCODE_UPC_E = 0x42;
    public static final int BARCODE_EAN13 = 0x43;
    public static final int BARCODE_EAN8 = 0x44;
    public static final int BARCODE_CODE39 = 0x45;
    public static final int BARCODE_ITF = 0x46;
    public static final int BARCODE_CODABAR = 0x47;
    public static final int BARCODE_CODE93 = 0x48;
    public static final int BARCODE_CODE128 = 0x49;

    public static final int BARCODE_HUMAN_READ_TEXT_NONE = 0;
    public static final int BARCODE_HUMAN_READ_TEXT_BOTTOM = 1;
    public static final int BARCODE_HUMAN_READ_TEXT_ABOVE = 2;
    public static final int BARCODE_HUMAN_READ_TEXT_ABOVE_BOTTOM = 3;

    public static final int QRCODE_ERROR_LEVEL_L = 0x30;
    public static final int QRCODE_ERROR_LEVEL_M = 0x31;
    public static final int QRCODE_ERROR_LEVEL_Q = 0x32;
    public static final int QRCODE_ERROR_LEVEL_H = 0x33;

    public static final int PRINT_BEHAVIOR_NONE = 0;
    public static final int PRINT_BEHAVIOR_BEEP = 1;
    public static final int PRINT_BEHAVIOR_LED_LIGHT = 2;
    public static final int PRINT_BEHAVIOR_BEEP_LED_LIGHT = 3;

    public static final int BITMAP_MODE_8_BITS = 0;
    public static final int BITMAP_MODE_8_BITS_DUAL = 1;
    public static final int BITMAP_MODE_24_BITS = 32;
    public static final int BITMAP_MODE_24_BITS_DUAL = 33;

    public static final int CUT_MODE_FULL = 0;
    public static final int CUT_MODE_HALF = 1;
    public static final int CUT_MODE_HALF_OFFSET = 65;

    // Print colors
    public static final int PRINT_COLOR_NONE = 0x30;
    public static final int PRINT_COLOR_BLACK = 0x31;
    public static final int PRINT_COLOR_RED = 0x32;
    public static final int PRINT_COLOR_BLACK_RED = 0x33;

    // Print direction in page mode
    public static final int PRINT_DIRECTION_LEFT_TO_RIGHT = 0; //left to right
    public static final int PRINT_DIRECTION_BOTTOM_TO_TOP = 1; //bottom to Top
    public static final int PRINT_DIRECTION_RIGHT_TO_LEFT = 2; //right to left
    public static final int PRINT_DIRECTION_TOP_TO_BOTTOM = 3; //top to Bottom


    public static final int BITMAP_MODE_COMMON = 0;
    public static final int BITMAP_MODE_WIDTH_DUAL = 1;
    public static final int BITMAP_MODE_HEIGHT_DUAL = 2;
    public static final int BITMAP_MODE_DUAL = 3;

    //</editor-fold>


    //<editor-fold desc="Printer control">

    /**
     * Initialize the printer (ESC @) and leave page mode.
     */
    public void initPrinter() {
        // ESC @ leaves page mode and restores the printer's kanji mode, the starting state.
        isPageMode = false;
        isKanjiMode = true;
        addData(new byte[]{ESC, 0x40});
    }



    public void print() {
        addData(LF);
    }

    public void printAndExitPageMode() {
        if (assertPageMode()) {
            addData((byte) 0x0C);
            isPageMode = false;
        }
    }

    public void printAndKeepInPageMode() {
        if (assertPageMode()) {
            addData(new byte[]{ESC, 0x0C});
        }
    }

    /**
     * Count is cast to one byte, so only the low 8 bits go out: 300 becomes 44. Every other
     * single-byte parameter in this class is truncated the same way.
     */
    public void printAndFeedUnits(int count) {
        addData(new byte[]{ESC, 0x4A, (byte) count});
    }

    public void printAndFeedBackUnits(int count) {
        addData(new byte[]{ESC, 0x4B, (byte) count});
    }

    public void printAndFeedLines(int lines) {
        addData(new byte[]{ESC, 0x64, (byte) lines});
    }

    public void printAndFeedBackLines(int lines) {
        addData(new byte[]{ESC, 0x65, (byte) lines});
    }

    public void setLineSpace(int height) {
        addData(new byte[]{ESC, 0x33, (byte) height});
    }

    public void setDefaultLineSpace() {
        addData(new byte[]{ESC, 0x32});
    }

    public void moveCursorToNextTab() {
        addData((byte) 0x09);
    }

    public void setTabPositions(byte... tabPosition) {
        // A null or empty array sends nothing. Otherwise positions are sent as given and a NUL
        // ends the list.
        if (tabPosition != null && tabPosition.length > 0) {
            addData(new byte[]{ESC, 'D'});
            addData(tabPosition);
            addData(NUL);
        }
    }

    public void setPrintDirectionInPageMode(@PrintDirection int printDirection) {
        if (assertPageMode()) {
            addData(new byte[]{ESC, 0x54, (byte) printDirection});
        }
    }

    /**
     * Set the printing area (page mode)
     * This command is only available in page mode.
     *
     * @param areaX      in dots
     * @param areaY      in dots
     * @param areaWidth  in dots
     * @param areaHeight in dots
     */
    public void setPrintAreaInPageMode(int areaX, int areaY, int areaWidth, int areaHeight) {
        if (assertPageMode()) {
            // Each value goes out as two bytes, low first: a width of 384 dots is 0x80, 0x01.
            // Values above 65535 lose their upper bits.
            addData(new byte[]{
                    ESC, 0x57, (byte) areaX, (byte) (areaX >> 8),
                    (byte) areaY, (byte) (areaY >> 8),
                    (byte) areaWidth, (byte) (areaWidth >> 8),
                    (byte) areaHeight, (byte) (areaHeight >> 8)});
        }
    }

    /**
     * Moves the printing position to the absolute X value.
     * x is the distance from the print start point to the print position.
     *
     * @param x X axis distance in dots
     */
    public void moveCursorTo(int x) {
        addData(new byte[]{ESC, 0x24, (byte) x, (byte) (x >> 8)});
    }

    /**
     * Moves the printing position by x relative to the current printing position.
     *
     * @param x X-axis distance in dots, negative numbers indicate offset to the left ,positive numbers indicate offset to the right
     */
    public void moveCursorRelativeTo(int x) {
        // Negative offsets are sent as 16-bit two's complement: -10 becomes 0xF6, 0xFF.
        addData(new byte[]{ESC, 0x5c, (byte) x, (byte) (x >> 8)});
    }

    /**
     * Set the left margin in dots
     *
     * @param marginLeft in dots
     */
    public void setMarginLeft(int marginLeft) {
        addData(new byte[]{GS, 0x4C, (byte) marginLeft, (byte) (marginLeft >> 8)});
    }

    /**
     * Set print width in dots
     *
     * @param printWidth in dots
     */
    public void setPrintableWidth(int printWidth) {
        addData(new byte[]{GS, 0x57, (byte) printWidth, (byte) (printWidth >> 8)});
    }

    public void setAlign(@Align int align) {
        if (assertStandardMode()) {
            addData(new byte[]{ESC, 0x61, (byte) align});
        }
    }
    //</editor-fold>


    //<editor-fold desc="Add print">

    /**
     * Add custom commands
     *
     * @param userCommand user command
     */
    public void addUserCommand(@Nullable byte[] userCommand) {
        addData(userCommand);
    }

    /**
     * Add text
     */
    public void addText(@Nullable String text) {
        if (text != null) {
            addData(text.getBytes(DEFAULT_CHARSET));
        }
    }

    /**
     * Add one-dimensional barcode
     */
    public void addBarcode(@BarcodeType int type, @Nullable String barcode) {
        if (barcode != null && !barcode.isEmpty()) {
            byte[] data = barcode.getBytes(DEFAULT_CHARSET);
            // Length is counted in GB18030 bytes, not characters. Below 255 bytes the length
            // travels in one byte before the data. From 255 bytes on, no length byte is sent and a
            // NUL follows the data instead.
            if (data.length < 0xFF) {
                addData(new byte[]{GS, 0x6B, (byte) type, (byte) data.length});
                addData(data);
            } else {
                addData(new byte[]{GS, 0x6B, (byte) type});
                addData(data);
                addData(NUL);
            }
        }
    }

    /**
     * Add QR code
     */
    public void addQrcode(@Nullable String qrcode) {
        if (qrcode != null && !qrcode.isEmpty()) {
            // Order matters: the symbol is stored first, and the print function then prints
            // whatever memory holds. A null or empty string sends neither part.
            setQrcodeToMemory(qrcode);
            addQrcodeFromMemory();
        }
    }

    /**
     * Print the QR code that has been stored in memory
     */
    public void addQrcodeFromMemory() {
        // Prints only what an earlier setQrcodeToMemory stored; this method sends no data and
        // checks nothing.
        addData(new byte[]{GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
    }

    /**
     * Add a two-color raster bitmap (GS u 0)
     */
    public void addDoubleColorBitmap(@Nullable Bitmap bitmap, boolean darkMode, @BitmapMode1 int bitmapMode) {
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Same padding and header layout as the raster addBitmap; bitmapMode takes the byte
            // where that method sends 0.
            if (bitmap.getWidth() % 8 != 0) {
                bitmap = BitmapUtil.resizeBitmap(bitmap, (bitmap.getWidth() / 8) * 8 + 8, (bitmap.getHeight() / 8) * 8 + 8, false);
            }
            int w = bitmap.getWidth() / 8;
            int h = bitmap.getHeight();
            addData(new byte[]{GS, 0x75, 0x30, (byte) bitmapMode, (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8)});
            byte[] dot = BitmapUtil.getDotMatrixOfBitmapForPrint(FImage.threshold(bitmap, 0.0F, 1.0F, darkMode), false);
            addData(dot);
        }
    }

    /**
     * add image
     */
    public void addBitmap(@Nullable Bitmap bitmap, boolean darkMode, @BitmapMode int bitmapMode) {
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Width is rounded up to whole bytes, for example 100 dots become 104. Modes 32 and 33
            // take 24-row stripes; every other mode takes 8 rows.
            int bitmapWidth = (int) Math.ceil(bitmap.getWidth() / 8.0F) * 8;
            int stripeHeight = (bitmapMode == BITMAP_MODE_24_BITS || bitmapMode == BITMAP_MODE_24_BITS_DUAL) ? 24 : 8;
            // Taller images are padded to a multiple of 8 rows and fed back into this method
            // stripe by stripe. For example, 30 rows in 24-row mode become 32 rows before cutting.
            if (bitmap.getHeight() > stripeHeight) {
                // Split taller images into stripes and print each one separately
                bitmap = BitmapUtil.resizeBitmap(bitmap, bitmapWidth, (int) Math.ceil(bitmap.getHeight() / 8.0F) * 8, false);
                for (Bitmap split : BitmapUtil.cutBitmapByHeight(bitmap, stripeHeight)) {
                    addBitmap(split, darkMode, bitmapMode);
                }
                return;
            }
            // At or below stripe height, the bitmap is resized to exactly stripeHeight rows, so a
            // short image is stretched to 8 or 24 rows.
            bitmap = BitmapUtil.resizeBitmap(bitmap, bitmapWidth, stripeHeight, false);
            // Without darkMode no threshold step runs here; darkMode is still handed to the
            // dot-matrix conversion either way.
            if (darkMode) {
                bitmap = BitmapUtil.thresholdBitmap(bitmap, darkMode);
            }
            byte[] d = BitmapUtil.getDotMatrixOfBitmapForPrintVertical(bitmap, darkMode);
            // nL nH count the columns (dots across), low byte first; a 24-dot column is 3 bytes.
            addData(new byte[]{ESC, 0x2A, (byte) bitmapMode, (byte) bitmapWidth, (byte) (bitmapWidth >> 8)});
            addData(d);
            // A feed follows every stripe: 15 units for 8-row stripes, 47 for 24-row stripes.
            printAndFeedUnits(stripeHeight * 2 - 1);
        }
    }

    public void addBitmap(@Nullable Bitmap bitmap, boolean darkMode) {
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            if (bitmap.getWidth() % 8 != 0) {
                // A width that is not a multiple of 8 is padded to the next multiple, e.g. 100
                // becomes 104, so every row fills whole bytes.
                bitmap = BitmapUtil.resizeBitmap(bitmap, (bitmap.getWidth() / 8) * 8 + 8, (bitmap.getHeight() / 8) * 8 + 8, false);
            }
            // Header counts bytes per row and rows, each low byte first: 384 dots wide by 100 rows
            // gives 48, 0 and 100, 0.
            int w = bitmap.getWidth() / 8;
            int h = bitmap.getHeight();
            addData(new byte[]{GS, 0x76, 0x30, 0x00, (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8)});
            byte[] dot = BitmapUtil.getDotMatrixOfBitmapForPrint(FImage.threshold(bitmap, 0.0F, 1.0F, darkMode), false);
            addData(dot);
        }
    }

    /**
     * Print from Flash the image of the specified group that has been cached
     */
    public void addBitmapFromFlash(int groupIndex, boolean isDoubleWidth, boolean isDoubleHeight) {
        // Bit 0 doubles width and bit 1 doubles height, giving 0..3, the same values as
        // BITMAP_MODE_COMMON through BITMAP_MODE_DUAL.
        int modeInt = 0;
        if (isDoubleWidth) {
            modeInt += 1;
        }
        if (isDoubleHeight) {
            modeInt += 2;
        }
        byte modeParam = (byte) modeInt;
        addData(new byte[]{FS, 0x70, (byte) groupIndex, modeParam});
    }

    /**
     * Print from memory the image of the specified group that has been cached
     */
    public void addBitmapFromMemory(boolean isDoubleWidth, boolean isDoubleHeight) {
        // Same mode encoding as addBitmapFromFlash.
        int modeInt = 0;
        if (isDoubleWidth) {
            modeInt += 1;
        }
        if (isDoubleHeight) {
            modeInt += 2;
        }
        byte modeParam = (byte) modeInt;
        addData(new byte[]{GS, 0x2F, modeParam});
    }


    /**
     * Printer system command: query the printer status
     */
    public void getPrinterStatus() {
        addData(getPrinterStatusBytes());
    }
    /**
     * Printer system command: send status (GS r)
     *
     * @param type status type
     */
    public void getPrinterStatus(int type) {
        addData(new byte[]{GS, 0x72, (byte) type});
    }

    /**
     * Printer system command: real-time status (DLE EOT)
     *
     * @param type status type
     */
    public void getPrinterStatusRT(int type) {
        addData(new byte[]{RT, 0x04, (byte) type});
    }

    /**
     * Printer system command: send back the manufacturer name
     */
    public void getPrinterBrand() {
        addData(new byte[]{GS, 0x49, 0x42});
    }


    /**
     * Printer system command: send back printer model
     */
    public void getPrinterModel() {
        addData(new byte[]{GS, 0x49, 0x43});
    }


    /**
     * Printer system command: send back firmware version
     */
    public void getPrinterVersion() {
        addData(new byte[]{0x0D, LF, GS, 0x49, 0x44}, true);
    }
    //</editor-fold>


    //<editor-fold desc="Text content control">

    /**
     * The text control parameter n is used to set the text mode.
     * You can set multiple styles of text by numerically adding the styles.
     */
    public void setTextStyle(int n) {
        // Style bits are summed, e.g. TEXT_BOLD + TEXT_UNDERLINE = 0x88. Values above 255 keep
        // only their low byte.
        addData(new byte[]{ESC, 0x21, (byte) n});
    }

    public void setReverseColor(boolean enable) {
        addData(new byte[]{GS, 0x42, (byte) booleanInt(enable)});
    }

    public void setTextLetterSpace(int distance) {
        addData(new byte[]{ESC, 0x20, (byte) distance});
    }

    public void setTextKanjiLetterSpace(int left, int right) {
        addData(new byte[]{FS, 0x53, (byte) left, (byte) right});
    }

    public void setTextKanjiSizeMode(boolean isBigMode) {
        addData(new byte[]{FS, 0x57, (byte) booleanInt(isBigMode)});
    }

    public void setTextUnderLine(@TextUnderLine int n) {
        addData(new byte[]{ESC, 0x2D, (byte) n});
    }

    public void setTextKanjiUnderLine(@TextUnderLine int n) {
        addData(new byte[]{FS, 0x2D, (byte) n});
    }

    /**
     * Sets the print mode of kanji characters
     *
     * @param isTwiceWidth  Character width magnification, true is 2 times and false is 1 times
     * @param isTwiceHeight Character height magnification
     * @param isUnderLine   Set the underline
     */
    public void setTextFontKanjiMode(boolean isTwiceWidth, boolean isTwiceHeight, boolean isUnderLine) {
        // Example: twice width, twice height and underline give 4 + 8 + 128 = 140.
        int mode = 0;
        // Idle
        mode = mode + 0;
        // Bit2:  0  Character width magnification is 1 ，1  refer  to TwiceWidth
        mode = mode + (isTwiceWidth ? 4 : 0);
        // Bit3:  0  Character height magnification is 1 ，1  refer  to TwiceHeight
        mode = mode + (isTwiceHeight ? 8 : 0);
        // Bit7:  0  No underline，1  With underline
        mode = mode + (isUnderLine ? 128 : 0);
        addData(new byte[]{FS, 0x21, (byte) mode});
    }

    public void setTextBold(boolean bold) {
        addData(new byte[]{ESC, 0x45, (byte) booleanInt(bold)});
    }

    public void setTextHeavy(boolean heavy) {
        addData(new byte[]{ESC, 0x47, (byte) booleanInt(heavy)});
    }

    /**
     * Text font type switching
     *
     * {@link #TEXT_FONT_KANJI} switches to kanji mode (0x1c 0x26).
     * Any other font leaves kanji mode (0x1c 0x2e) and selects the font with ESC M.
     */
    public void setTextFont(@TextFont int font) {
        // TEXT_FONT_KANJI is never sent as an ESC M value; it returns after switching modes. Every
        // other font first leaves kanji mode, then selects the font.
        if (font == TEXT_FONT_KANJI) {
            setTextFontKanji(true);
            return;
        } else {
            setTextFontKanji(false);
        }
        addData(new byte[]{ESC, 0x4D, (byte) font});
    }

    public void setTextMultiply(int magnitudeWidth, int magnitudeHeight) {
        // Each factor is clamped to 0..7. Width goes in the high nibble and height in the low one,
        // so width 2 and height 1 give 0x21.
        int w = rangeLimit(magnitudeWidth, 0, 7);
        int h = rangeLimit(magnitudeHeight, 0, 7);
        addData(new byte[]{GS, 0x21, (byte) (h + w * 16)});
    }

    public void setTextKanjiMultiply(boolean isFourTimes) {
        addData(new byte[]{FS, 0x57, (byte) booleanInt(isFourTimes)});
    }

    public void setCustomKanjiCharacter(int funcTagValue, byte[] data) {
        addData(new byte[]{FS, 0x32, (byte) (funcTagValue >> 8), (byte) funcTagValue});
        addData(data);
    }

    /**
     * Set character rotation by 90 °
     * ESC +  V +  k
     *
     * @param isSpin k = 1 → Rotate 90 ° clockwise k = 0 → Cancel rotation
     */
    public void setRotation90(boolean isSpin) {
        addData(new byte[]{ESC, 0x56, (byte) booleanInt(isSpin)});
    }

    /**
     * Set single-byte character rotation by 180 °
     * ESC +  {+  k
     *
     * @param isSpin k = 1 → Rotate 180 ° k = 0 → Cancel rotation
     */
    public void setRotation180(boolean isSpin) {
        addData(new byte[]{ESC, 0x7B, (byte) booleanInt(isSpin)});
    }

    /**
     * Enable or disable the user-defined character set
     * ESC +  %+  k
     *
     * @param useUserDefine k = 1 → Enable user-defined character set, k = 0 → Disable user-defined character set
     */
    public void setEnableCustomCharacterSet(boolean useUserDefine) {
        addData(new byte[]{ESC, 0x25, (byte) booleanInt(useUserDefine)});
    }


    /**
     * Cancel a user-defined character
     * ESC +  ?+  k
     *
     * @param k Character code to cancel
     */
    public void setDisableCustomCharacter(int k) {
        addData(new byte[]{ESC, 0x3F, (byte) k});
    }


    /**
     * Define user-defined characters
     * ESC +  &+
     *
     * @param startCode First character code
     * @param width     Character width
     * @param endCode   Last character code
     * @param height    Character height in bytes
     * @param data      Character dot data
     */
    public void setCustomCharacter(int startCode, int width, int endCode, int height, byte[] data) {
        // Header order differs from parameter order: height, startCode, endCode, width. The data
        // follows unchanged.
        addData(new byte[]{ESC, 0x26, (byte) height, (byte) startCode, (byte) endCode, (byte) width});
        addData(data);
    }


    public void setCharacterSet(@CharacterSet int n) {
        addData(new byte[]{ESC, 'R', (byte) n});
    }

    public void setCodePage(@CodePage int n) {
        addData(new byte[]{ESC, 't', (byte) n});
    }

    //</editor-fold>


    //<editor-fold desc="Barcode control">

    public void setBarcodeHumanReadTextLocation(@BarcodeHumanReadTextLocation int n) {
        addData(new byte[]{GS, 'H', (byte) n});
    }

    public void setBarcodeHumanReadTextFont(@TextFont int font) {
        addData(new byte[]{GS, 'f', (byte) font});
    }


    public void setBarcodeHeight(int height) {
        addData(new byte[]{GS, 'h', (byte) height});
    }

    public void setBarcodeModuleWidth(int width) {
        // Out-of-range widths are clamped, not rejected: 10 becomes 6 and 0 becomes 2.
        width = rangeLimit(width, 2, 6);
        addData(new byte[]{GS, 'w', (byte) width});
    }
    //</editor-fold>

    //<editor-fold desc="Two-dimensional code control">
    public void setQrcodeModuleSize(int size) {
        // Only the low four bits are kept, so sizes wrap rather than clamp: 17 becomes 1.
        addData(new byte[]{GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) (size & 0x0F)});
    }

    public void setQrcodeErrorLevel(@QrcodeErrorLevel int n) {
        addData(new byte[]{GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) n});
    }

    public void setQrcodeToMemory(@Nullable String qrcode) {
        if (qrcode != null && !qrcode.isEmpty()) {
            // Each character is encoded with GB18030, so a Chinese character adds two or four
            // bytes to the count. The total goes out as two bytes, low first: 20 data bytes give
            // 23 = 0x17, 0x00, and 300 give 303 = 0x2F, 0x01. Data beyond 65532 bytes no longer
            // fits those two bytes.
            byte[] data = qrcode.getBytes(DEFAULT_CHARSET);
            // Parameter length is the data length plus the 3 bytes cn, fn, m
            addData(new byte[]{GS, 0x28, 0x6B, (byte) ((data.length + 3) % 256), (byte) ((data.length + 3) / 256), 0x31, 0x50, 0x30});
            addData(data);
        }
    }
    //</editor-fold>


    //<editor-fold desc="Peripheral control">
    public void setOpenCashDrawer(int m, int t1, int t2) {
        addData(new byte[]{ESC, 'p', (byte) m, (byte) t1, (byte) t2});
    }

    public void setOpenCashDrawerRT(int m, int t1, int t2) {
        addData(new byte[]{RT, 0x14, (byte) m, (byte) t1, (byte) t2});
    }

    public void setPaperSensorState(int n) {
        addData(new byte[]{ESC, 0x63, 0x33, (byte) n});
    }

    public void setPaperSensorState2(int n) {
        addData(new byte[]{ESC, 0x63, 0x34, (byte) n});
    }

    public void setEnableKeyPress(boolean enable) {
        // The command takes 0 to enable the panel button and 1 to disable it
        addData(new byte[]{ESC, 0x63, 0x35, (byte) booleanInt(!enable)});
    }

    //</editor-fold>


    public void setMotionUnit(int x, int y) {
        addData(new byte[]{GS, 0x50, (byte) x, (byte) y});
    }



    public void setEnterPageMode() {
        addData(new byte[]{ESC, 'L'});
        // The flag changes as soon as the command is added. From then on page-mode-only commands
        // are accepted and setAlign is dropped.
        isPageMode = true;
    }

    public void setClearPageModeBuffer() {
        addData((byte) 0x18);
    }

    public void setPrinterStatusNotify(int n) {
        addData(new byte[]{GS, 'a', (byte) n});

    }

    public void setPrinterStatusNotify(boolean isPaperSensor, boolean isPrinterSensor, boolean isErrorStatusSensor) {
        // Example: all three enabled give 1 + 4 + 8 = 13; bit 1 is never set here.
        int n = 0;
        // Bit0：0 Disable paper sensor status auto-transmit,1 Enable paper sensor status auto-transmit
        n = n + (booleanInt(isPaperSensor));
        // Bit2：Similar to the above, for the printer sensor status
        n = n + (booleanInt(isPrinterSensor) * 4);
        // Bit3：Similar to the above, for the error status
        n = n + (booleanInt(isErrorStatusSensor) * 8);
        setPrinterStatusNotify(n);
    }


    public void setRestoreOnError(boolean restoreOnError) {
        // true sends 1 and false sends 2; 0 is never sent.
        addData(new byte[]{RT, 5, (byte) (restoreOnError ? 1 : 2)});
    }

    public void setPrintEnable(boolean printEnable) {
        addData(new byte[]{ESC, 0x3D, (byte) booleanInt(printEnable)});
    }

    /**
     * Save to Flash
     *
     * @param useDither Whether to use dithering, which has a better effect on pictures with more color levels, such as color photos, but the effect on pictures with white background and black graphics is not good.
     * @param bitmap    the pictures to save
     */
    public void setBitmapToFlash( boolean useDither, @Nullable Bitmap... bitmap) {
        if (bitmap != null && bitmap.length > 0) {
            // The count byte is the array length, so at most 255 images fit one command. Only the
            // array itself is checked; each element must be a non-null, usable bitmap.
            addData(new byte[]{FS, 0x71, (byte) bitmap.length});
            for (Bitmap item : bitmap) {
                if ((item.getWidth() % 8 != 0) || (item.getHeight() % 8 != 0)) {
                    item = BitmapUtil.resizeBitmap(item, (item.getWidth() / 8) * 8 + 8, (item.getHeight() / 8) * 8 + 8, false);
                }
                // Width and height are both sent in units of 8 dots, low byte first: 200 by 120
                // dots gives 25, 0, 15, 0.
                int w = item.getWidth() / 8;
                int h = item.getHeight() / 8;
                addData(new byte[]{(byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8)});
                byte[] dot = BitmapUtil.getDotMatrixOfBitmapForPrint(item, useDither);
                addData(dot);
            }
        }
    }

    /**
     * Save the picture into the memory
     *
     * @param useDither Whether to use dithering, which has a better effect on pictures with more color levels, such as color photos, but the effect on pictures with white background and black graphics is not good.
     */
    public void setBitmapToMemory(@Nullable Bitmap bitmap, boolean useDither) {
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            if (bitmap.getWidth() % 8 != 0 || bitmap.getHeight() % 8 != 0) {
                bitmap = BitmapUtil.resizeBitmap(bitmap, (bitmap.getWidth() / 8) * 8 + 8, (bitmap.getHeight() / 8) * 8 + 8, false);
            }
            // Both dimensions are single bytes in units of 8 dots, so 255 units (2040 dots) is the
            // largest that encodes. For example, 64 by 32 dots gives 8, 4.
            addData(new byte[]{GS, 0x2A, (byte) (bitmap.getWidth() / 8), (byte) (bitmap.getHeight() / 8)});
            byte[] dot = BitmapUtil.getDotMatrixOfBitmapForPrint(bitmap, useDither);
            addData(dot);
        }
    }

    /**
     * Paper cutting control
     *
     * @param mode       After printing is complete, the type of paper cut to use
     * @param feedPoints Feed distance before cutting; only sent when mode is {@link #CUT_MODE_HALF_OFFSET}
     */
    public void setCutterAfterPrint(@CutMode int mode, int feedPoints) {
        addData(new byte[]{GS, 0x56, (byte) mode});
        // Only the offset half-cut carries a feed byte; every other mode ignores feedPoints.
        if (mode == CUT_MODE_HALF_OFFSET) {
            addData((byte) feedPoints);
        }
    }


    /**
     * Set up the buzzer control, set the buzzing count and time after printing
     *
     * @param times      The number of calls
     * @param delayClock Duration in ms, sent in units of 50 ms (at least one unit)
     */
    public void setBeepOnPrint(int times, int delayClock) {
        // Milliseconds become 50 ms units by integer division: 120 gives 2. Anything below 50,
        // including 0 or negatives, gives 1.
        delayClock = delayClock < 50 ? 1 : delayClock / 50;
        addData(new byte[]{ESC, 0x42, (byte) times, (byte) delayClock});
    }

    /**
     * Set up buzzer and LED control after printing
     *
     * @param times      The number of calls
     * @param delayClock Duration in ms, sent in units of 50 ms (at least one unit)
     * @param mode       {@link #PRINT_BEHAVIOR_NONE} | {@link #PRINT_BEHAVIOR_BEEP} | {@link #PRINT_BEHAVIOR_LED_LIGHT} | {@link #PRINT_BEHAVIOR_BEEP_LED_LIGHT}
     */
    public void setBeepAndLedLightOnPrint(int times, int delayClock, @PrintBehavior int mode) {
        // Same 50 ms conversion as setBeepOnPrint: below 50 gives 1.
        delayClock = delayClock < 50 ? 1 : delayClock / 50;
        addData(new byte[]{ESC, 0x43, (byte) times, (byte) delayClock, (byte) mode});
    }

    public void setPrintOffsetByBlackMark(int offsetPoints) {
        // Offset goes out low byte first; the shift keeps the sign, so -1 becomes 0xFF, 0xFF.
        addData(new byte[]{GS, 0x28, 0x46, 0x04, 0x00, 0x01, 0x00, (byte) (offsetPoints & 0xFF), (byte) (offsetPoints >> 8)});
    }

    public void setCutOffsetByBlackMark(int offsetPoints) {
        addData(new byte[]{GS, 0x28, 0x46, 0x04, 0x00, 0x02, 0x00, (byte) (offsetPoints & 0xFF), (byte) (offsetPoints >> 8)});
    }

    /**
     * Feed to the printing start position based on the black mark
     */
    public void setPrintStartToBlackMark() {
        addData(new byte[]{GS, 0x0C});
    }

    /**
     * Enable two-color mode
     *
     * @param isDoubleColor true enables two-color mode, false disables it
     */
    public synchronized void setDoubleColorEnable(boolean isDoubleColor) {
        // Only the final byte depends on the flag: 0x33 turns two-color mode on and 0x55 turns it
        // off.
        addData(HexUtil.bytes("1f 1b 1f 73 01 02 03 04 05 06 " + (isDoubleColor ? "33" : "55")));
    }

    /**
     * Set the red density of two-color mode
     *
     * @param v Red density, 1 <= v <= 3
     */
    @Deprecated(since = "20250306", forRemoval = true)
    public synchronized void setRedColorDensity(int v) {
        // Clamped into 1..3, so 5 sends 3 and 0 sends 1. The byte before the density is 1 here and
        // 0 in setBlackColorDensity.
        if (v > 3) v = 3;
        else if (v < 1) v = 1;
        addData(new byte[]{0x1f, 0x1b, 0x1f, 'b', 0x06, 0x07, 0x01, (byte) v});
    }

    /**
     * Set the black density of two-color mode
     *
     * @param v Black density, 1 <= v <= 3
     */
    @Deprecated(since = "20250306", forRemoval = true)
    public synchronized void setBlackColorDensity(int v) {
        if (v > 3) v = 3;
        else if (v < 1) v = 1;
        addData(new byte[]{0x1f, 0x1b, 0x1f, 'b', 0x06, 0x07, 0x00, (byte) v});
    }


    /**
     * Set the color to be printed
     *
     * @param printColor {@link #PRINT_COLOR_BLACK} or {@link #PRINT_COLOR_RED}
     */
    @Deprecated(since = "20250306", forRemoval = true)
    public synchronized void setPrintColor(@PrintColor int printColor) {
        // Any value other than black or red falls back to black. The printer gets 0 for black and
        // 1 for red.
        if (printColor != PRINT_COLOR_BLACK && printColor != PRINT_COLOR_RED)
            printColor = PRINT_COLOR_BLACK;
        addData(new byte[]{ESC, 'r', (byte) (printColor == PRINT_COLOR_BLACK ? 0x00 : 0x01)});
    }

    /**
     * Set the color of the text to be printed
     *
     * @param textColor {@link #PRINT_COLOR_RED} prints red, any other value prints black
     */
    public synchronized void setTextColor(@PrintColor int textColor) {
        // Only PRINT_COLOR_RED sends 1; PRINT_COLOR_NONE and PRINT_COLOR_BLACK_RED both send 0.
        addData(HexUtil.bytes("1b 72 " + (textColor == PRINT_COLOR_RED ? "01" : "00")));
    }

    /**
     * Set the background color of the text to be printed
     *
     * @param printColor {@link #PRINT_COLOR_NONE} | {@link #PRINT_COLOR_BLACK} | {@link #PRINT_COLOR_RED}｜{@link #PRINT_COLOR_BLACK_RED}
     */
    @Deprecated(since = "20250306", forRemoval = true)
    public synchronized void setTextBackgroundColor(@PrintColor int printColor) {
        // Values outside 0x30..0x33 fall back to PRINT_COLOR_BLACK, so 0 sends 0x31. The function
        // byte here is 0x31, where setTextShadowColor uses 0x32.
        if (printColor > PRINT_COLOR_BLACK_RED || printColor < PRINT_COLOR_NONE) printColor = PRINT_COLOR_BLACK;
        addData(new byte[]{GS, 0x28, 'N', 0x02, 0x00, 0x31, (byte) printColor});
    }

    /**
     * Set the shadow color of the printed text
     *
     * @param printColor {@link #PRINT_COLOR_NONE} | {@link #PRINT_COLOR_BLACK} | {@link #PRINT_COLOR_RED}｜{@link #PRINT_COLOR_BLACK_RED}
     */
    public synchronized void setTextShadowColor(@PrintColor int printColor) {
        // Same fallback as setTextBackgroundColor: values outside 0x30..0x33 send 0x31.
        if (printColor > PRINT_COLOR_BLACK_RED || printColor < PRINT_COLOR_NONE) printColor = PRINT_COLOR_BLACK;
        addData(new byte[]{GS, 0x28, 'N', 0x02, 0x00, 0x32, (byte) printColor});
    }

}

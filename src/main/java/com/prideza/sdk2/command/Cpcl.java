package com.prideza.sdk2.command;

import android.graphics.Bitmap;

import com.prideza.sdk2.util.BitmapUtil;
import com.prideza.sdk2.util.HexUtil;

import java.nio.charset.Charset;

/**
 * CPCL command. Every command line ends with CR LF.
 */
public class Cpcl extends Cmd {

    private static final String CRLF = "\r\n";

    /**
     * Text goes out as GB18030, as in Tspl and Zpl.
     */
    private static final Charset CHARSET = Charset.forName("GB18030");

    public enum ALIGNMENT {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * CR LF, then ESC h, the CPCL status query.
     */
    public static byte[] getPrinterStatusBytes() {
        return new byte[]{0x0D, 0x0A, 0x1B, 0x68};
    }

    /**
     * Writes the text as it is, without a line ending. Null or empty text adds nothing.
     */
    public synchronized void addData(String data) {
        if (data != null && !data.isEmpty()) {
            addData(data.getBytes(CHARSET));
        }
    }

    /**
     * PAGE-WIDTH in dots
     */
    public synchronized void addPagewidth(int width) {
        addData("PAGE-WIDTH " + width + CRLF);
    }

    /**
     * BEEP, the length in 1/8 seconds
     */
    public synchronized void addBeep(int length) {
        addData("BEEP " + length + CRLF);
    }

    /**
     * LEFT, CENTER or RIGHT for the fields that follow
     */
    public synchronized void addJustification(ALIGNMENT alignment) {
        addData(alignment.name() + CRLF);
    }

    /**
     * Adds the bitmap at x, y with 1 = black. A width that is not a multiple of 8 is stretched to
     * the next multiple, so every row fills whole bytes.
     *
     * @param compress true sends COMPRESSED-GRAPHICS (CG, binary data), false EXPANDED-GRAPHICS (EG,
     *                 hexadecimal data)
     * @param dither   Whether to use dithering
     */
    public synchronized void addBitmap(int x, int y, Bitmap bitmap, boolean compress, boolean dither) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            return;
        }
        if (bitmap.getWidth() % 8 != 0) {
            bitmap = BitmapUtil.resizeBitmap(bitmap, (bitmap.getWidth() + 7) / 8 * 8, bitmap.getHeight());
        }
        byte[] dots = BitmapUtil.getDotMatrixOfBitmapForPrint(bitmap, dither);
        String header = " " + (bitmap.getWidth() / 8) + " " + bitmap.getHeight() + " " + x + " " + y + " ";
        if (compress) {
            addData("CG" + header);
            addData(dots);
        } else {
            addData("EG" + header + HexUtil.hex(dots));
        }
        addData(CRLF);
    }

    /**
     * PRINT, which ends the label
     */
    public synchronized void addPrint() {
        addData("PRINT" + CRLF);
    }
}

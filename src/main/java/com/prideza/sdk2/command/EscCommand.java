package com.prideza.sdk2.command;

import android.graphics.Bitmap;

import com.prideza.sdk2.util.BitmapUtil;

/**
 * ESC/POS receipt command. Each method takes its bytes from an {@link Esc} built for it.
 */
public class EscCommand extends Cmd {

    public enum JUSTIFICATION {
        LEFT(Esc.ALIGN_LEFT),
        CENTER(Esc.ALIGN_CENTER),
        RIGHT(Esc.ALIGN_RIGHT);

        private final int value;

        JUSTIFICATION(int value) {
            this.value = value;
        }
    }

    /**
     * Appends what the Esc wrote.
     */
    private void addEsc(Esc esc) {
        addData(esc.getBytes());
    }

    /**
     * ESC @
     */
    public void addInitializePrinter() {
        Esc esc = new Esc();
        esc.initPrinter();
        addEsc(esc);
    }

    /**
     * ESC a n
     */
    public void addSelectJustification(JUSTIFICATION justification) {
        Esc esc = new Esc();
        esc.setAlign(justification.value);
        addEsc(esc);
    }

    /**
     * LF
     */
    public void addPrintAndLineFeed() {
        Esc esc = new Esc();
        esc.print();
        addEsc(esc);
    }

    /**
     * Raster image (GS v 0), scaled to width dots with its aspect ratio kept.
     *
     * @param dither Whether to use dithering
     */
    public void addBitmap(Bitmap bitmap, int width, boolean dither) {
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && width > 0
                && bitmap.getWidth() != width) {
            int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
            bitmap = BitmapUtil.resizeBitmap(bitmap, width, height);
        }
        Esc esc = new Esc();
        esc.addBitmap(bitmap, dither);
        addEsc(esc);
    }

    /**
     * GS V 65 n: feeds n dots, then cuts.
     */
    public void addCutAndFeedPaper(byte length) {
        Esc esc = new Esc();
        esc.setCutterAfterPrint(Esc.CUT_MODE_HALF_OFFSET, length);
        addEsc(esc);
    }

    /**
     * ESC B n t: n beeps of t x 50 ms.
     */
    public void addSound(byte n, byte t) {
        Esc esc = new Esc();
        // Esc takes the time in ms and sends it in 50 ms units; a t of 0 goes out as 1.
        esc.setBeepOnPrint(n, (t & 0xFF) * 50);
        addEsc(esc);
    }
}

/*
 * Tests BitmapCanvas by drawing on real bitmaps and checking two things: which pixels turn dark,
 * and the y coordinate each draw call returns. anyDark scans a rectangle for a dark pixel.
 * lineHeight derives the font's line height the same way the expected return values need it. The
 * two tests share no state.
 */
package com.prideza.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric rasterize drawing for real, so getPixel reflects what was
 * drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCanvasTest {

    /**
     * The scan covers columns left up to right and rows top up to bottom, excluding the far edges.
     * Only the red channel is checked, so pure blue would also count as dark; the tests rely on
     * the canvas whitening its bitmap first.
     */
    private static boolean anyDark(Bitmap b, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (Color.red(b.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ascent is negative, so descent minus ascent is the full line height, truncated to whole
     * pixels.
     */
    private static int lineHeight(int textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT);
        Paint.FontMetrics m = paint.getFontMetrics();
        return (int) (m.descent - m.ascent);
    }

    @Test
    public void textImageLineAndRectangleLandOnTheLabel() {
        Bitmap label = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.BLUE);
        BitmapCanvas canvas = new BitmapCanvas(RuntimeEnvironment.getApplication(), label);
        // Building the canvas repaints the blue bitmap white, which the far corner confirms.
        assertEquals(Color.WHITE, label.getPixel(199, 119));

        // The short drawText form returns the baseline 30 plus one line height at size 24 plus 10.
        assertEquals(30 + lineHeight(24) + 10, canvas.drawText(10, 30, "HI", 24));
        // y is the baseline, so the glyphs sit above row 30 and nothing of "HI" reaches row 32 or
        // falls left of x 10.
        assertTrue("text above its baseline", anyDark(label, 10, 10, 60, 30));
        assertFalse("nothing left of x", anyDark(label, 0, 0, 9, 120));
        assertFalse("nothing below the baseline", anyDark(label, 0, 32, 200, 120));

        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        // A 4×4 image at (100, 50) fills columns 100–103 and rows 50–53, and the call returns 50 +
        // 4 = 54.
        assertEquals(54, canvas.drawImage(100, 50, image));
        assertEquals(Color.BLACK, label.getPixel(100, 50));
        assertEquals(Color.BLACK, label.getPixel(103, 53));
        assertEquals(Color.WHITE, label.getPixel(104, 53));

        // A 2-pixel line at y 90 returns 92, and row 93 stays white.
        assertEquals(92, canvas.drawLine(0, 90, 60, 90, 2));
        assertEquals(Color.BLACK, label.getPixel(30, 90));
        assertEquals(Color.WHITE, label.getPixel(30, 93));

        // The rectangle outline with stroke 1 returns its bottom 110 plus 1, and it leaves (191,
        // 111) outside the shape white.
        assertEquals(111, canvas.drawRect(150, 70, 190, 110, 1));
        assertEquals(Color.BLACK, label.getPixel(150, 70));
        assertEquals(Color.BLACK, label.getPixel(189, 109));
        assertEquals(Color.WHITE, label.getPixel(191, 111));
    }

    @Test
    public void longTextWrapsToTheWidthAndNewlinesStartLines() {
        // The bitmap is never filled, so the constructor's whitening alone gives the white
        // background.
        Bitmap label = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        BitmapCanvas canvas = new BitmapCanvas(RuntimeEnvironment.getApplication(), label);
        // Consecutive baselines lie one line height plus the spacing argument 4 apart.
        int step = lineHeight(20) + 4;
        Paint paint = new Paint();
        paint.setTextSize(20);
        // The width fits "WWWW " plus one pixel, so a second word can never share the line.
        int width = (int) paint.measureText("WWWW ") + 1;

        // "WWWW WWWW" is wider than "WWWW ", so it takes two lines; "\n" and a blank line add
        // one more line and nothing.
        int end = canvas.drawText(0, 20, "WWWW WWWW\n\nAB", 20, Typeface.DEFAULT, width, 0, 4);

        // The return is the first baseline 20 advanced one step per drawn line: three steps here.
        assertEquals(20 + 3 * step, end);
        // Each later line's baseline is 20 + k·step, and the check looks at the 12 rows above it.
        assertTrue("second line drawn", anyDark(label, 0, 20 + step - 12, width, 20 + step));
        assertTrue("third line drawn", anyDark(label, 0, 20 + 2 * step - 12, width, 20 + 2 * step));
        // Wrapping keeps every glyph inside the given width.
        assertFalse("nothing right of the width", anyDark(label, width + 1, 0, 200, 200));
    }
}

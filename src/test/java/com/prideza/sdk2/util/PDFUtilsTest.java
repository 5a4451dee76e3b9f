package com.prideza.sdk2.util;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFUtilsTest {

    @Test
    public void drawEscPdfGivesRasterCommandWithDarkPixelsSet() {
        // 10 x 2: row 0 is dark in columns 0 and 9, row 1 is dark in columns 1..8.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 0, Color.BLACK);
        for (int x = 1; x <= 8; x++) {
            bitmap.setPixel(x, 1, Color.BLACK);
        }

        byte[] cmd = PDFUtils.drawEscPDF(bitmap);

        assertArrayEquals(new byte[]{0x1d, 0x76, 0x30, 0x00, 2, 0, 2, 0,
                (byte) 0x80, 0x40,
                0x7f, (byte) 0x80}, cmd);
    }
}

/*
 * Draws wrapped text, bitmaps, lines and rectangles onto a caller-supplied bitmap, which the
 * constructor fills white and wraps in a Canvas. One Paint is shared by the text, line and
 * rectangle calls, and text size, typeface, letter spacing and stroke width are only changed when
 * they differ, so each setting carries over to later calls. Each draw method returns a y
 * coordinate below what it drew, so feeding it into the next call stacks content top to bottom.
 */
package com.prideza.sdk2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class BitmapCanvas {
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final Paint paint;
    private Context context;

    public BitmapCanvas(Context context, Bitmap image) {
        this(context, image,false );
    }
    public BitmapCanvas(Context context, Bitmap image, boolean antiAlias) {
        this.context = context.getApplicationContext();
        bitmap = image;
        canvas = new Canvas(bitmap);
        paint = new Paint();
        paint.setAntiAlias(antiAlias);
        paint.setColor(Color.BLACK);
        canvas.drawColor(Color.WHITE);
    }

    /**
     * Greedy wrap that cuts the longest prefix fitting the width and recurses on the rest; if
     * "abcd" is too wide and only "ab" fits, it yields "ab" plus the split of "cd". Null or empty
     * text gives an empty list.
     */
    private List<String> splitTextForWidth(String text, int width, Paint paint) {
        List<String> outList = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return outList;
        }

        if (paint.measureText(text) <= width) {
            outList.add(text);
            return outList;
        }

        for (int i = 1; i <= text.length(); i++) {
            if (paint.measureText(text.substring(0, i)) > width) {
                // Always take at least one character so the recursion makes progress
                int end = Math.max(i - 1, 1);
                outList.add(text.substring(0, end));
                outList.addAll(splitTextForWidth(text.substring(end), width, paint));
                break;
            }
        }
        return outList;
    }

    public int drawText(int x, int y, String text, int textSize) {
        return drawText(x, y, text, textSize, Typeface.DEFAULT);
    }
    public int drawText(int x, int y, String text, int textSize, Typeface typeface) {
        return drawText(x, y, text, textSize, typeface, bitmap.getWidth() - x);
    }
    public int drawText(int x, int y, String text, int textSize, Typeface typeface, int width) {
        return drawText(x, y, text, textSize, typeface, width, 0, 10);
    }
    public int drawText(int x, int y, String text, int textSize, Typeface typeface, int width, int letterSpacing, int lineSpacing) {
        if (paint.getTextSize() != textSize) {
            paint.setTextSize(textSize);
        }
        if (typeface != null && paint.getTypeface() != typeface) {
            paint.setTypeface(typeface);
        }
        // Paint letter spacing is measured in ems, so pixels are divided by the text size; 4 px at
        // size 20 becomes 0.2.
        float scaleLetterSpacing = (float) letterSpacing / textSize;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(paint.getLetterSpacing() != scaleLetterSpacing) {
                paint.setLetterSpacing(scaleLetterSpacing);
            }
        }

        // Ascent is negative, so descent minus ascent is the full glyph height. Each line moves
        // down by this height plus lineSpacing, and y is the first line's baseline.
        int lineHeight = (int) (paint.getFontMetrics().descent - paint.getFontMetrics().ascent);
        List<String> lines = new ArrayList<>();
        // Text is split on explicit newlines first, then each piece is trimmed and wrapped. An
        // empty piece yields no lines, so blank lines are dropped.
        String[] textLines = text.split("\n");
        for (int i = 0; i < textLines.length; i++) {
            String line = textLines[i];
            line = line.trim();
            lines.addAll(splitTextForWidth(line, width, paint));
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            line = line.trim();
            canvas.drawText(line, x, y, paint);
            y += lineHeight + lineSpacing;
        }
        // Baseline one line advance below the last drawn line.
        return y;
    }

    public int drawImage(int x, int y, Bitmap image) {
        canvas.drawBitmap(image, x, y, null);
        return y + image.getHeight();
    }

    public int drawLine(int x0, int y0, int x1, int y1, int lineWidth) {
        if(paint.getStrokeWidth() != lineWidth) {
            paint.setStrokeWidth(lineWidth);
        }
        canvas.drawLine(x0, y0, x1, y1, paint);
        // Returns the lower endpoint plus the stroke width.
        y0 = Math.max(y0, y1);
        return y0 + lineWidth;
    }

    public int drawRect(int x0, int y0, int x1, int y1, int lineWidth) {
        if(paint.getStrokeWidth() != lineWidth) {
            paint.setStrokeWidth(lineWidth);
        }
        canvas.drawRect(x0, y0, x1, y1, paint);
        // Returns the lower edge plus the stroke width.
        y0 = Math.max(y0, y1);
        return y0 + lineWidth;
    }

    public Bitmap getDrawBitmap() {
        return bitmap;
    }
}

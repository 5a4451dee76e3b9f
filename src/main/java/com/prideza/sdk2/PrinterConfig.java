/*
 * Holds the settings for one print job, such as label size, gap, speed, density, paper,
 * resolution, tear mode, instruction set, offsets and a free-form extras string. Each setting
 * starts at the default in its field initializer and has its own getter and setter. The only
 * setter that checks its value is the density setter. Both setSize and the separate width and
 * height setters write the same two fields, so whichever call comes last wins.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.model.Dpi;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PaperType;
import com.prideza.sdk2.model.PrintMode;
import com.prideza.sdk2.model.TearMode;

/**
 * Every instance is independent and starts with the same defaults, since the empty constructor
 * changes nothing after the field initializers run.
 */
public class PrinterConfig {
    /**
     * Defaults to one copy, and the setter stores zero or negative counts as given.
     */
    private int printCount = 1;
    /**
     * The label starts as 60 by 40 in width and height, and setSize overwrites this pair along
     * with the single-field setters.
     */
    private int labelWidth = 60;
    private int labelHeight = 40;
    private int gap = 2;
    private int blackLineHeight = 2;
    /**
     * Speed is a float, so fractional speeds are kept exactly as passed.
     */
    private float speed = 4;
    /**
     * Starts at 8 and stays within 0 to 15 through setDensity.
     */
    private int density = 8;
    private int rotation = 0;
    private PaperType paperType = PaperType.PAPER_TYPE_INTERVAL;
    private Dpi dpi = Dpi.DPI_203;
    private boolean isCompressBitmap = false;
    private TearMode tearMode = TearMode.TEAR;
    private boolean isBeep = false;
    private boolean isSlice = true;
    private Instruction instruction = Instruction.TSC;
    /**
     * Both offsets start at 0, are stored without a range check and may be negative.
     */
    private int xOffset = 0;
    private int yOffset = 0;
    private boolean isBitmapShake = false;
    /**
     * Stays null until setExtras is called.
     */
    private String extras;

    public PrinterConfig() {
    }

    /**
     * Set the size of label paper.
     *
     * @param width  Label width
     * @param height Label height
     * @see #setLabelWidth(int)
     * @see #setLabelHeight(int)
     */
    public void setSize(int width, int height) {
        // Calling setSize(80, 50) and then setLabelWidth(70) leaves the label at 70 by 50.
        this.labelWidth = width;
        this.labelHeight = height;
    }

    /**
     * Although declared here, this field is set with the other initializers before any setter can
     * run, so getPrintMode returns DIRECT_THERMAL until it is changed.
     */
    private PrintMode printMode = PrintMode.DIRECT_THERMAL; // default thermal

    public boolean isSlice() {
        return isSlice;
    }

    public void setSlice(boolean slice) {
        isSlice = slice;
    }

    public PrintMode getPrintMode() {
        return printMode;
    }

    public void setPrintMode(PrintMode printMode) {
        this.printMode = printMode;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public boolean isBitmapShake() {
        return isBitmapShake;
    }

    public void setBitmapShake(boolean bitmapShake) {
        isBitmapShake = bitmapShake;
    }

    public int getPrintCount() {
        return printCount;
    }

    public void setPrintCount(int printCount) {
        this.printCount = printCount;
    }

    public int getLabelWidth() {
        return labelWidth;
    }

    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    public int getLabelHeight() {
        return labelHeight;
    }

    public void setLabelHeight(int labelHeight) {
        this.labelHeight = labelHeight;
    }

    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public int getBlackLineHeight() {
        return blackLineHeight;
    }

    public void setBlackLineHeight(int blackLineHeight) {
        this.blackLineHeight = blackLineHeight;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getDensity() {
        return density;
    }

    public void setDensity(int density) {
        // Out-of-range values are clamped instead of rejected, so setDensity(-3) stores 0,
        // setDensity(20) stores 15 and setDensity(9) stores 9.
        if (density < 0) {
            density = 0;
        }
        if (density > 15) {
            density = 15;
        }
        this.density = density;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public PaperType getPaperType() {
        return paperType;
    }

    public void setPaperType(PaperType paperType) {
        this.paperType = paperType;
    }

    public Dpi getDpi() {
        return dpi;
    }

    public void setDpi(Dpi dpi) {
        this.dpi = dpi;
    }

    public boolean isCompressBitmap() {
        return isCompressBitmap;
    }

    public void setCompressBitmap(boolean compressBitmap) {
        isCompressBitmap = compressBitmap;
    }

    public TearMode getTearMode() {
        return tearMode;
    }

    public void setTearMode(TearMode tearMode) {
        this.tearMode = tearMode;
    }

    public boolean isBeep() {
        return isBeep;
    }

    public void setBeep(boolean beep) {
        this.isBeep = beep;
    }

    public Instruction getInstruction() {
        return instruction;
    }

    public void setInstruction(Instruction instruction) {
        this.instruction = instruction;
    }

    public int getxOffset() {
        return xOffset;
    }

    public void setxOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public int getyOffset() {
        return yOffset;
    }

    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
    }
}

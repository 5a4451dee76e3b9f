package com.prideza.sdk2.model;

/**
 * Represents printer state
 * <p>
 */
public class PrinterState {

    /**
     * All flags start false; each setter changes one flag only, so several may be true at once and
     * nothing clears the others.
     */
    private boolean isOpenCover = false;
    private boolean isJampPaper = false;
    private boolean isOutOfPaper = false;
    private boolean isNoCarbon = false;
    private boolean isPausePrint = false;
    private boolean isPrinting = false;
    private boolean otherError = false;
    /**
     * Defaults to 0 and is kept apart from the boolean flags; setting it does not change them, and
     * setting a flag does not change it.
     */
    private int status;

    /**
     * A new instance reports no condition at all until the setters are called.
     */
    public PrinterState() {
    }

    /**
     * When cover open, whether it is true.
     * @return whether it is open cover
     */
    public boolean isOpenCover() {
        return isOpenCover;
    }

    public void setOpenCover(boolean openCover) {
        isOpenCover = openCover;
    }

    /**
     * When paper jampt, whether it is true
     * @return whether it is jampt
     */
    public boolean isJampPaper() {
        return isJampPaper;
    }

    public void setJampPaper(boolean jampPaper) {
        isJampPaper = jampPaper;
    }

    /**
     * When no paper, whether it is true.
     * @return whether it is no paper.
     */
    public boolean isOutOfPaper() {
        return isOutOfPaper;
    }

    public void setOutOfPaper(boolean outOfPaper) {
        isOutOfPaper = outOfPaper;
    }

    public boolean isNoCarbon() {
        return isNoCarbon;
    }

    public void setNoCarbon(boolean noCarbon) {
        isNoCarbon = noCarbon;
    }

    /**
     * Whether printing is paused.
     * @return whether pause print
     */
    public boolean isPausePrint() {
        return isPausePrint;
    }

    public void setPausePrint(boolean pausePrint) {
        isPausePrint = pausePrint;
    }

    public boolean isPrinting() {
        return isPrinting;
    }

    public void setPrinting(boolean printing) {
        isPrinting = printing;
    }

    public boolean isOtherError() {
        return otherError;
    }

    public void setOtherError(boolean otherError) {
        this.otherError = otherError;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Includes every field, which helps when logging the state.
     */
    @Override
    public String toString() {
        return "PrinterState{" +
                "status=" + status +
                ", isOpenCover=" + isOpenCover +
                ", isJampPaper=" + isJampPaper +
                ", isOutOfPaper=" + isOutOfPaper +
                ", isNoCarbon=" + isNoCarbon +
                ", isPausePrint=" + isPausePrint +
                ", isPrinting=" + isPrinting +
                ", otherError=" + otherError +
                '}';
    }


}

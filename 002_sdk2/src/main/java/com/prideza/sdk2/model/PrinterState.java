package com.prideza.sdk2.model;

/**
 * Mutable status holder. The flags and status are set independently, and nothing here derives one
 * from the other.
 */
public class PrinterState {

    /**
     * Stays 0 until it is set. This class gives no meaning to its values.
     */
    private int status;

    /**
     * Every flag starts false, so a state that is never filled in reads as no error and not
     * printing.
     */
    private boolean isOpenCover = false;
    private boolean isJampPaper = false;
    private boolean isOutOfPaper = false;
    private boolean isNoCarbon = false;
    private boolean isPausePrint = false;
    private boolean isPrinting = false;
    private boolean otherError = false;

    public boolean isOpenCover() {
        return isOpenCover;
    }

    public void setOpenCover(boolean openCover) {
        isOpenCover = openCover;
    }

    public boolean isJampPaper() {
        return isJampPaper;
    }

    public void setJampPaper(boolean jampPaper) {
        isJampPaper = jampPaper;
    }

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

    public void setOtherError(boolean errorStatus) {
        this.otherError = errorStatus;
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

package com.prideza.sdk2.model;

/**
 * Kind of paper loaded in the printer
 */
public enum PaperType {
    /**
     * Continuous paper, with no gap or mark between labels
     */
    PAPER_TYPE_CONTINUOUS,
    /**
     * Gap (interval) paper, labels separated by a gap
     */
    PAPER_TYPE_INTERVAL,
    /**
     * Paper with a black mark line between labels
     */
    PAPER_TYPE_BLACK_LINE
}

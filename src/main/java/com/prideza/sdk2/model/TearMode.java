package com.prideza.sdk2.model;

/**
 * What the printer does with the paper after printing
 */
public enum TearMode {
    /**
     * Stop at the tear bar
     */
    TEAR,
    /**
     * Peel the label off the liner
     */
    PEEL,
    /**
     * Cut after every label
     */
    CUT,
    /**
     * Cut once at the end of the job
     */
    CUT_END
}

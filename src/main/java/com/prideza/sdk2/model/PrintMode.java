package com.prideza.sdk2.model;

/**
 * Thermal printing method
 */
public enum PrintMode {
    /**
     * Direct thermal, on heat-sensitive paper
     */
    DIRECT_THERMAL,
    /**
     * Thermal transfer, through a ribbon
     */
    THERMAL_TRANSFER
}

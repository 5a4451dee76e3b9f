package com.prideza.sdk2.model;

/**
 * Base class of the printer devices found by a search or added by hand
 */
public abstract class PrinterDevice {
    /**
     * The display name; may be null when the subclass names the device later.
     */
    private String printerName;

    /**
     * For devices that are named later, such as {@link WifiPrinterDevice}
     */
    protected PrinterDevice() {
    }

    /**
     * @param printerName the display name
     */
    protected PrinterDevice(String printerName) {
        this.printerName = printerName;
    }

    /**
     * The display name, never null: a device without a name gives an empty string.
     */
    public String getPrinterName() {
        return printerName == null ? "" : printerName;
    }
}

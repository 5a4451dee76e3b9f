package com.prideza.sdk2;

/**
 * Listener for every chunk of data read from a connected printer
 */
public interface PrinterReadDataListener {
    /**
     * Called on the read thread for each chunk read.
     *
     * @param printer the printer the data came from
     * @param data    a fresh copy of the bytes read
     */
    void onReadPrinterData(Printer printer, byte[] data);
}

package com.prideza.sdk2;

/**
 * Callback for a printer answer. Called on a worker thread, never on the UI thread.
 *
 * @param <T> type of the answer
 */
public interface PrinterResponse<T> {
    /**
     * A null response means no answer: a timeout, no data, or not connected.
     *
     * @param response the answer, or null
     */
    void onPrinterResponse(T response);
}

package com.prideza.sdk2;

/**
 * Callback for a printer answer. Usually called on a worker thread; a call that fails at once
 * (empty data, not connected) answers on the caller's thread.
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

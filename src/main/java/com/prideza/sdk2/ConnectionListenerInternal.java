/*
 * Carries the same three connection events without passing a Printer to the callback.
 */
package com.prideza.sdk2;

public interface ConnectionListenerInternal {
    void onPrinterConnected();

    void onPrinterDisconnect();

    void onPrinterConnectFail();
}

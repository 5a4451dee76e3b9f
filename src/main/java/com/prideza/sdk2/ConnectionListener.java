/*
 * Callbacks reporting a Printer's connect, disconnect and connect-failure events.
 */
package com.prideza.sdk2;

public interface ConnectionListener {
    void onPrinterConnected(Printer printer);

    void onPrinterDisconnect(Printer printer);

    void onPrinterConnectFail(Printer printer);
}

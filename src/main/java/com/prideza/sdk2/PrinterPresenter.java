/*
 * Connects a ConnectionView to the static Printer API and the printer finder. It starts searches,
 * starts connections and turns Printer connection callbacks into loading and state updates on the
 * view. The presenter registers itself as a Printer listener at construction, and destroy
 * unregisters it.
 */
package com.prideza.sdk2;

import android.content.Context;
import android.os.Handler;

import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

public class PrinterPresenter implements ConnectionListener {

    public final ConnectionView view;
    public final PrinterFinder finder;

    public PrinterPresenter(Context context, ConnectionView view) {

        this.view = view;

        // The Handler is not kept. Its constructor throws on a thread without a Looper, so the
        // presenter must be created on such a thread.
        new Handler();

        this.finder = new PrinterFinder();

        // These checks run after the fields are set but before registration, so a null argument
        // never leaves a listener registered.
        if (context == null) {
            throw new NullPointerException("the context cannot bu null");
        }

        if (view == null) {
            throw new NullPointerException("the view cannot be null");
        }

        Printer.addConnectionListener(this);
    }

    public void searchPrinters(PrinterFinder.SearchPrinterResultListener listener) {
        if (listener == null) {
            return;
        }
        finder.searchPrinters(listener);
    }

    public void stopSearch() {
        finder.stopSearchDevice();
    }

    public void connectDevice(PrinterDevice device) {
        // Stops the search before connecting.
        stopSearch();
        try {
            // Wi-Fi devices get no loading dialog. For other devices, hideLoading comes from the
            // connect callbacks, or from the catch if connect throws.
            if (!(device instanceof WifiPrinterDevice)) {
                view.showLoading();
            }

            Printer.connect(device);
        } catch (Exception e) {
            e.printStackTrace();
            view.hideLoading();
        }
    }

    public void destroy() {
        Printer.removeConnectionListener(this);
        stopSearch();
    }


    @Override
    public void onPrinterConnected(Printer printer) {
        view.hideLoading();
        view.onConnectionStateChanged(true);
    }

    @Override
    public void onPrinterConnectFail(Printer printer) {
        view.hideLoading();
        view.onConnectionStateChanged(false);
    }

    /**
     * No hideLoading here, because a disconnect happens only after a connection that already hid
     * it.
     */
    @Override
    public void onPrinterDisconnect(Printer printer) {
        view.onConnectionStateChanged(false);
    }
}

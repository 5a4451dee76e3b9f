/*
 * Cancels a running bluetooth classic discovery when run, and does nothing if none is in progress;
 * PrinterFinder.stopSearchDevice runs it directly on its own thread.
 */
package com.prideza.sdk2;

import android.bluetooth.BluetoothAdapter;

class DiscoveryCanceller implements Runnable {

    public final PrinterFinder finder;
    public final BluetoothAdapter bluetoothAdapter;

    public DiscoveryCanceller(PrinterFinder finder, BluetoothAdapter bluetoothAdapter) {
        this.finder = finder;
        this.bluetoothAdapter = bluetoothAdapter;
    }

    @Override
    public void run() {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }
}

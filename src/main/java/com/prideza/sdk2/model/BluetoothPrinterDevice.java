package com.prideza.sdk2.model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * A printer device found over Bluetooth, wrapping a {@link BluetoothDevice}
 * <p>
 */
public class BluetoothPrinterDevice extends PrinterDevice {
    /**
     * The wrapped {@link BluetoothDevice}
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Stored as given, with no range check.
     */
    private int rssi;

    /**
     * Constructor of {@link BluetoothPrinterDevice}
     *
     * @param bluetoothDevice the wrapped {@link BluetoothDevice}
     * @param rssi signal strength
     */
    @SuppressLint("MissingPermission")
    public BluetoothPrinterDevice(final BluetoothDevice bluetoothDevice, int rssi) {
        // Falls back to the address when the device reports no name, so the name passed to the
        // parent is not null from this path.
        super(bluetoothDevice.getName() == null ? bluetoothDevice.getAddress() : bluetoothDevice.getName());

        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }
}

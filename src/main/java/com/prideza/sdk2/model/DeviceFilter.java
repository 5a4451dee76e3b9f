/*
 * Serializable holder of settings for device discovery: USB vendor and product id pairs, USB
 * accessory string rows, a Bluetooth filter string, a flag for removing BLE and a list of
 * Bluetooth major values. The constructor fills in the USB defaults. Setters replace whole arrays,
 * and getters return the stored array references, so changes a caller makes to a returned array
 * change the filter.
 */
package com.prideza.sdk2.model;

import java.io.Serializable;

/**
 * Device filter
 * <p>
 */
public class DeviceFilter implements Serializable {

    private String[][] usbAccessoryFilter;
    private int[][] usbDeviceFilter;
    private String blueToothFilter = "";
    private boolean removeBluetoothBle;
    /**
     * Starts as an empty array rather than null, so it can be iterated until a setter stores null.
     */
    private int[] bluetoothDeviceMajor = new int[]{};

    public DeviceFilter() {
        // USB vendor id and product id pairs
        usbDeviceFilter = new int[][]{{34918, 256}, {1137, 85}, {6790, 30084}, {26728, 256},
                {26728, 512}, {26728, 256}, {26728, 768}, {26728, 1024},
                {26728, 1280}, {26728, 1536}};

        // Each accessory row holds three strings, and there is one default row.
        usbAccessoryFilter = new String[][]{{"WCH", "WCHUARTDemo", "1.0"}};

        removeBluetoothBle = false;
    }

    public String getBlueToothFilter() {
        return blueToothFilter;
    }

    public void setBlueToothFilter(String blueToothFilter) {
        this.blueToothFilter = blueToothFilter;
    }

    public int[][] getUsbDeviceFilter() {
        return usbDeviceFilter;
    }

    /**
     * The given array is stored as is, which replaces the defaults, and null is not rejected.
     */
    public void setUsbDeviceFilter(int[][] usbDeviceFilter) {
        this.usbDeviceFilter = usbDeviceFilter;
    }

    public String[][] getUsbAccessoryFilter() {
        return usbAccessoryFilter;
    }

    public void setUsbAccessoryFilter(String[][] usbAccessoryFilter) {
        this.usbAccessoryFilter = usbAccessoryFilter;
    }

    public boolean isRemoveBluetoothBle() {
        return removeBluetoothBle;
    }

    public void setRemoveBluetoothBle(boolean removeBluetoothBle) {
        this.removeBluetoothBle = removeBluetoothBle;
    }

    public int[] getBluetoothDeviceMajor() {
        return bluetoothDeviceMajor;
    }

    public void setBluetoothDeviceMajor(int[] bluetoothDeviceMajor) {
        this.bluetoothDeviceMajor = bluetoothDeviceMajor;
    }
}

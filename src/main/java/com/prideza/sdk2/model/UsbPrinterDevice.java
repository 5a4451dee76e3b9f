package com.prideza.sdk2.model;

import android.hardware.usb.UsbDevice;

/**
 * A printer attached in USB host mode, wrapping a {@link UsbDevice}
 */
public class UsbPrinterDevice extends PrinterDevice {
    /**
     * The wrapped {@link UsbDevice}
     */
    private final UsbDevice usbDevice;

    /**
     * Constructor of {@link UsbPrinterDevice}
     *
     * @param usbDevice the wrapped {@link UsbDevice}
     */
    public UsbPrinterDevice(UsbDevice usbDevice) {
        // The product name may be null, so the device name (its /dev/bus/usb path) stands in.
        super(usbDevice.getProductName() == null ? usbDevice.getDeviceName() : usbDevice.getProductName());

        this.usbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }
}

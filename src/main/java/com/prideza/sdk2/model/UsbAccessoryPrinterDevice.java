package com.prideza.sdk2.model;

import android.hardware.usb.UsbAccessory;

/**
 * A printer attached in USB accessory mode, wrapping a {@link UsbAccessory}
 */
public class UsbAccessoryPrinterDevice extends PrinterDevice {
    /**
     * The wrapped {@link UsbAccessory}
     */
    private final UsbAccessory usbAccessory;

    /**
     * Constructor of {@link UsbAccessoryPrinterDevice}
     *
     * @param usbAccessory the wrapped {@link UsbAccessory}
     */
    public UsbAccessoryPrinterDevice(UsbAccessory usbAccessory) {
        // Named by the model, falling back to the manufacturer when the accessory reports no model.
        super(usbAccessory.getModel() == null ? usbAccessory.getManufacturer() : usbAccessory.getModel());

        this.usbAccessory = usbAccessory;
    }

    public UsbAccessory getUsbAccessory() {
        return usbAccessory;
    }
}

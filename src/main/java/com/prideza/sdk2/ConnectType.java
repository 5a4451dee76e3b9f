package com.prideza.sdk2;

/**
 * The kind of link a printer is connected through
 */
public enum ConnectType {
    BLUETOOTH,
    USB_DEVICE,
    USB_ACCESSORY,
    WIFI,
    SERIAL_PORT
}

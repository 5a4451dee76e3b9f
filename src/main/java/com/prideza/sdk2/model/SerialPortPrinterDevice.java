/*
 * Describes a serial port printer by its device path and baud rate, and passes the path as the
 * only string given to the superclass constructor.
 */
package com.prideza.sdk2.model;

/**
 * Class for stands for serial port printer device
 */
public class SerialPortPrinterDevice extends PrinterDevice {
    private String path;
    private int baudRate;

    public SerialPortPrinterDevice(String path, int baudRate) {
        super(path);

        this.path = path;
        this.baudRate = baudRate;
    }

    public String getPath() {
        return path;
    }

    public int getBaudRate() {
        return baudRate;
    }

}

/*
 * Serial-port printer link. resetIoError opens the port with 8 data bits, 1 stop bit and parity 0,
 * then reports the result. disconnect closes the port before the shared shutdown.
 */
package com.prideza.sdk2;

import android.content.Context;
import android.serialport.SerialPort;
import android.text.TextUtils;

import com.prideza.sdk2.util.KLog;

public class SerialPortConnection extends PrinterConnection {
    public String portPath;
    public int baudRate;
    public SerialPort serialPort;

    public SerialPortConnection(Context context, String serialFilePath, int baudRate, ConnectionListenerInternal listener) {
        super(context, listener);
        this.connectType = ConnectType.SERIAL_PORT;
        this.portPath = serialFilePath;
        this.baudRate = baudRate;
    }

    // Opens the serial port and reports success or failure to the listener.
    @Override
    public void resetIoError() {
        super.resetIoError();
        // If already connected, onConnected runs again, which starts new reader and writer threads
        // and notifies the listener once more.
        if (isConnected()) {
            onConnected();
            return;
        }
        if(TextUtils.isEmpty(portPath)) {
            KLog.e("serial file path is null or empty");
            onConnectFail();
            return;
        }
        if(baudRate <=0 ) {
            KLog.e("boundRate is invalid");
            onConnectFail();
            return;
        }
        try {
            // Both streams are cleared so the check in finally reflects only this attempt.
            inputStream = null;
            outputStream = null;
            serialPort = SerialPort
                    .newBuilder(portPath, baudRate)
                    .parity(0)
                    .dataBits(8)
                    .stopBits(1)
                    .build();
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
        } catch (Exception e) {
            KLog.e("SerialPortConnection", e);
        } finally {
            // The finally block means even an exception from the builder ends in exactly one
            // onConnected or onConnectFail.
            if (inputStream != null && outputStream != null) {
                onConnected();
            } else {
                onConnectFail();
            }
        }    }

    @Override
    public void disconnect() {
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }

        // With the streams already null, super.disconnect's closeStreams only queues the wake-up
        // command for the writer.
        inputStream = null;
        outputStream = null;
        super.disconnect();
    }
}

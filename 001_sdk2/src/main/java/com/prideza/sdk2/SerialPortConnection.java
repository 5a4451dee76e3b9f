package com.prideza.sdk2;

import android.content.Context;
import android.serialport.SerialPort;
import android.text.TextUtils;

public class SerialPortConnection extends PrinterConnection {

  public SerialPort serialPort;
  public int baudRate;
  public String filePath;

  public SerialPortConnection(
      Context context,
      String filePath,
      int baudRate,
      ConnectionListenerInternal connectionListener) {
    super(context, connectionListener);
    this.connectType = ConnectType.SERIAL_PORT;

    this.filePath = filePath;
    this.baudRate = baudRate;
  }

  @Override
  public void open() {
    // A port that is already open is only restarted, not reopened.
    if (isConnected()) {
      start();
      return;
    }
    if (TextUtils.isEmpty(filePath)) {
      Logger.log("serial file path is null or empty");
      notifyConnectFail();
      return;
    }
    if (baudRate <= 0) {
      Logger.log("boundRate is invalid");
      notifyConnectFail();
      return;
    }
    try {
      // The streams are cleared first so the finally block sees only streams from this attempt.
      inputStream = null;
      outputStream = null;
      serialPort =
          SerialPort.newBuilder(filePath, baudRate)
              .parity(0)
              .dataBits(8)
              .stopBits(1)
              .build();
      inputStream = serialPort.getInputStream();
      outputStream = serialPort.getOutputStream();
    } catch (Exception e) {
      Logger.logException("SerialPortConnection", e);
    } finally {
      // This runs after success and after an exception. It starts only when both streams exist and
      // otherwise reports failure.
      if (inputStream != null && outputStream != null) {
        start();
      } else {
        notifyConnectFail();
      }
    }
  }

  @Override
  public void close() {
    // The port is closed before the streams are dropped, and then the base class finishes the
    // close.
    if (serialPort != null) {
      serialPort.close();
      serialPort = null;
    }
    inputStream = null;
    outputStream = null;

    super.close();
  }
}

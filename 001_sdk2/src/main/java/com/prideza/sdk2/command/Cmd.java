package com.prideza.sdk2.command;

import androidx.annotation.NonNull;

import com.prideza.sdk2.CommandBuffer;
import com.prideza.sdk2.HexFormatter;
import com.prideza.sdk2.PrinterResponse;

/** Command Prototype */
public abstract class Cmd {

  /**
   * Holds the data from addData. Subclasses that override getBytes ignore it.
   */
  private final CommandBuffer byteStream = new CommandBuffer(1024);

  /** listener for the printer's response to this command */
  private PrinterResponse<byte[]> responseListener;

  // 接收数据持续时间，用于获取过长数据,建议根据实际情况扩大
  private int responseTimeout = 500;

  public PrinterResponse<byte[]> getResponseListener() {
    return responseListener;
  }

  public void setResponseListener(PrinterResponse<byte[]> responseListener) {
    this.responseListener = responseListener;
  }

  /**
   * The default frame is everything added so far.
   */
  public byte[] getBytes() {
    return byteStream.toByteArray();
  }

  public synchronized void addData(byte[] data) {
    // Null or empty arrays are ignored.
    if (data == null || data.length <= 0) {
      return;
    }
    byteStream.write(data);
  }

  public synchronized void addData(byte data) {
    byteStream.write(data);
  }

  @NonNull
  @Override
  public String toString() {
    // Shows in hex whatever getBytes returns, so overriding subclasses show their own frame.
    return HexFormatter.format(getBytes());
  }

  public int getResponseTimeout() {
    return responseTimeout;
  }

  public void setResponseTimeout(int responseTimeout) {
    // Zero or negative values are ignored and the previous timeout is kept, which is 500 by
    // default.
    if (responseTimeout > 0) {
      this.responseTimeout = responseTimeout;
    }
  }

  private boolean readUntilTimeout = false;
  public boolean isReadUntilTimeout() {
    return readUntilTimeout;
  }

  public void setReadUntilTimeout(boolean readUntilTimeout) {
    this.readUntilTimeout = readUntilTimeout;
  }

  private long writeTimeStamp = 0;
  public long getWriteTimeStamp() {
    return writeTimeStamp;
  }

  public void setWriteTimeStamp(long writeTimeStamp) {
    this.writeTimeStamp = writeTimeStamp;
  }
}

/*
 * Accumulates a printer command's bytes in a buffer, together with how to read its reply: a
 * timeout in milliseconds, whether to read until that timeout, a response listener and the write
 * timestamp. The addData overloads are synchronized on the instance, so concurrent appends run one
 * at a time, and clear empties the buffer for reuse.
 */
package com.prideza.sdk2.command;

import androidx.annotation.NonNull;

import com.prideza.sdk2.BytesWriter;
import com.prideza.sdk2.PrinterResponse;
import com.prideza.sdk2.util.HexUtil;
import com.prideza.sdk2.util.KLog;

public class Cmd {

  private final BytesWriter buffer = new BytesWriter(1024);
  private PrinterResponse<byte[]> responseListener;
  /**
   * Default 500 ms; the setter accepts only positive values, so this never drops to zero or below.
   */
  private int responseTimeout = 500;//默认0.5s
  private boolean readUntilTimeout = false;

  /**
   * Stays zero until setWriteTimeStamp is called.
   */
  private long writeTimeStamp = 0;

  public PrinterResponse<byte[]> getResponseListener() {
    return responseListener;
  }

  public void setResponseListener(PrinterResponse<byte[]> responseListener) {
    this.responseListener = responseListener;
  }

  public byte[] getBytes() {
    return buffer.toByteArray();
  }

  public void clear() {
    buffer.reset();
  }

  public synchronized void addData(byte[] data) {
    addData(data, false);
  }

  public synchronized void addData(byte[] data, boolean newline) {
    // Null or empty arrays append nothing, not even the CRLF; they are only logged.
    if (null != data && data.length != 0) {
      buffer.appendBytes(data);
      if (newline) {
        // For example, data {0x41} with newline set appends 41 0D 0A.
        buffer.appendString("\r\n");
      }
    } else {
      KLog.e("The command is not valid");
    }
  }

  public synchronized void addData(byte data) {
    buffer.appendByte(data);
  }


  @NonNull
  @Override
  public String toString() {
    // Renders the buffered bytes as space-separated hex for logging.
    return HexUtil.hex(getBytes(), " ");
  }

  public int getResponseTimeout() {
    return responseTimeout;
  }

  /**
   * Values of zero or below are ignored.
   *
   * @param responseTimeout ms
   */
  public void setResponseTimeout(int responseTimeout) {
    if (responseTimeout > 0) {
      this.responseTimeout = responseTimeout;
    }
  }


  public boolean isReadUntilTimeout() {
    return readUntilTimeout;
  }

  /**
   * 指令读取应答方式
   *
   * @param readUntilTimeout true:读到时间为止
   *                         false:读到指定数目字节后返回
   */
  public void setReadUntilTimeout(boolean readUntilTimeout) {
    this.readUntilTimeout = readUntilTimeout;
  }


  /**
   * 返回指令写到的时间戳
   */
  public long getWriteTimeStamp() {
    return writeTimeStamp;
  }

  /**
   * 设置指令写成功后的时间戳 内部方法，不建议调用
   */
  public void setWriteTimeStamp(long writeTimeStamp) {
    this.writeTimeStamp = writeTimeStamp;
  }
}

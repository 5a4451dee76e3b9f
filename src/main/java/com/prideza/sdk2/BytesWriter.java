/*
 * Collects bytes in a growable array whose first length entries are valid. appendString encodes
 * text as UTF-8 and passes it to appendBytes, which calls ensureCapacity before copying, and
 * toByteArray returns just the written prefix.
 */
package com.prideza.sdk2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.Charset;
import java.util.Arrays;

public class BytesWriter{

  public enum Endianness {

    BIG_ENDIAN,

    LITTLE_ENDIAN;

    public static Endianness[] all() {
      return new Endianness[]{BIG_ENDIAN, LITTLE_ENDIAN};
    }
  }

  /**
   * 最终字节缓冲数据.
   */
  public byte[] buffer;

  /**
   * 实际有效长度.
   */
  public int length = 0;

  /**
   * 默认为大端模式
   */
  public BytesWriter(int initialSize){
    Endianness endianness = Endianness.BIG_ENDIAN;
    // Zero or negative sizes fall back to a 1024-byte buffer.
    if (initialSize <= 0) {
      initialSize = 1024;
    }
    buffer = new byte[initialSize];
  }

  public BytesWriter appendString(@Nullable String data) {
    // Null and empty strings append nothing and still return this, so chained calls keep working.
    if(data == null || data.isEmpty()) {
      return this;
    }
    return appendBytes(data.getBytes(UTF8));
  }

  public BytesWriter appendBytes(@Nullable byte[] data) {
    if (null == data || data.length <= 0) {
      return this;
    }

    // 确认是否有足够容量写入
    ensureCapacity(data.length);

    // 追加数据
    System.arraycopy(data, 0, this.buffer, this.length, data.length);
    this.length += data.length;
    return this;
  }

  public BytesWriter appendByte(byte data) {
    ensureCapacity(1);
    buffer[length++] = data;
    return this;
  }

  @NonNull
  public byte[] toByteArray() {
    // Only the valid prefix is copied; spare capacity left by growth is excluded.
    return Arrays.copyOf(buffer, length);
  }

  public void reset(){
    // Drops the content and any grown array, returning to 1024 bytes whatever size the constructor
    // was given.
    length = 0;
    buffer = new byte[1024];
  }

  /**
   * 确保存储容量足以写入[dataLength]长度的数据.
   *
   * @param dataLength 需要写入的数据长度
   */
  public final void ensureCapacity(int dataLength) {
    // 迭代长度
    final int CAPACITY_INCREMENT = 1024;

    // 是否需要扩容的标志
    boolean needExpand = dataLength > this.buffer.length - this.length;

    // 实际是判断是否有则需要的足够容量写入数据
    if (needExpand) {
      // Grows to exactly what is needed plus 1024 spare bytes. For example, with length 1000 in a
      // 1024 array, appending 100 bytes gives 100 > 24, so the new array holds 2124.
      byte[] tmpBuffer = new byte[this.length + dataLength + CAPACITY_INCREMENT];
      System.arraycopy(this.buffer, 0, tmpBuffer, 0, this.length);
      this.buffer = tmpBuffer;
    }
  }

  /**
   * UTF8 字符集.
   */
  public static final Charset UTF8 = Charset.forName("UTF-8");
}

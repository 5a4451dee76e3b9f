package com.prideza.sdk2.util;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZOutputStream;
import com.jcraft.jzlib.ZStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ZLib tools
 */
public abstract class ZLibUtils {

    /**
     * Compress bytes
     *
     * @param data Original bytes
     * @return result
     * @throws IOException IOException
     */
    public static byte[] zLib(byte[] data) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZOutputStream zos = new ZOutputStream(bos, JZlib.Z_BEST_COMPRESSION);
            DataOutputStream out = new DataOutputStream(zos);
            out.write(data);
            out.flush();
            // Closing the compressing stream writes its final bytes. Calling toByteArray before
            // this would miss them.
            zos.close();

            byte[] byteArray = bos.toByteArray();
            bos.flush();
            bos.close();
            return byteArray;

        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Compress bytes
     *
     * @param data  Original bytes
     * @param level ZLib Compression level,Expect 0 - 9
     * @return compression bytes
     * @throws IOException IOException
     */
    public static byte[] zLib(byte[] data, int level) throws IOException {
        // Same as zLib(byte[]) but with a caller-chosen level.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZOutputStream zos = new ZOutputStream(bos, level);
            DataOutputStream out = new DataOutputStream(zos);
            out.write(data);
            out.flush();
            zos.close();

            byte[] byteArray = bos.toByteArray();
            bos.close();
            return byteArray;
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Compress bytes
     * @param data Original bytes
     * @param level ZLib Compression level
     * @param bytes Size of the output buffer
     * @return Compression, or null on error
     */
    public static byte[] compress(byte[] data, int level, int bytes) {
        // The output can never exceed this buffer, so the caller must size it for the compressed
        // result.
        byte[] cmpr = new byte[bytes];
        ZStream c_stream = new ZStream();

        int err = c_stream.deflateInit(level);
        try {
            CHECK_ERR(c_stream, err, "deflateInit");
            c_stream.next_in = data;
            c_stream.next_in_index = 0;
            c_stream.next_out = cmpr;
            c_stream.next_out_index = 0;

            // Feeds and drains one byte per deflate call until all input is consumed or the buffer
            // is full.
            while (c_stream.total_in != data.length
                    && c_stream.total_out < bytes) {
                c_stream.avail_in = c_stream.avail_out = 1;
                err = c_stream.deflate(JZlib.Z_NO_FLUSH);
                CHECK_ERR(c_stream, err, "deflate");
            }

            // Z_FINISH is repeated until Z_STREAM_END. Any other non-OK code makes the method
            // return null.
            while (true) {
                // A full buffer means the result does not fit.
                if (c_stream.total_out >= bytes) {
                    return null;
                }
                c_stream.avail_out = 1;
                err = c_stream.deflate(JZlib.Z_FINISH);
                if (err == JZlib.Z_STREAM_END) {
                    break;
                }
                CHECK_ERR(c_stream, err, "deflate");
            }

            err = c_stream.deflateEnd();
            CHECK_ERR(c_stream, err, "deflateEnd");

            // Trims the result to the bytes actually written.
            byte[] result = new byte[(int) c_stream.total_out];
            System.arraycopy(cmpr, 0, result, 0, (int) c_stream.total_out);

            return result;
        } catch (IOException e) {
        }

        return null;
    }

    /**
     * Decompress the compressed data to the specified bytes
     * @param data Byte array to be decompressed
     * @param bytes Number of bytes to be decompressed
     * @return Decompressed
     */
    public static byte[] unCompress(byte[] data, int bytes) {
        // bytes caps the output size, so a longer decompressed stream is cut off at that length.
        byte[] uncompr = new byte[bytes];
        ZStream d_stream = new ZStream();
        try {
            int err;
            err = d_stream.inflateInit();
            CHECK_ERR(d_stream, err, "inflateInit");

            d_stream.next_in = data;
            d_stream.next_in_index = 0;
            d_stream.next_out = uncompr;
            d_stream.next_out_index = 0;

            // Stops at end of stream, once bytes have been output, or once all input bytes have
            // been consumed.
            while (d_stream.total_out < bytes && d_stream.total_in < data.length) {
                d_stream.avail_in = d_stream.avail_out = 1;
                err = d_stream.inflate(JZlib.Z_NO_FLUSH);
                if (err == JZlib.Z_STREAM_END) break;
                CHECK_ERR(d_stream, err, "inflate");
            }

            err = d_stream.inflateEnd();
            CHECK_ERR(d_stream, err, "inflateEnd");

            byte[] result = new byte[(int) d_stream.total_out];
            System.arraycopy(uncompr, 0, result, 0, (int) d_stream.total_out);

            return result;
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Any code other than Z_OK throws, so callers must check for Z_STREAM_END before calling this.
     * The stream's own message is preferred when present.
     */
    private static void CHECK_ERR(ZStream z, int err, String msg) throws IOException {
        if (err != JZlib.Z_OK) {
            if (z.msg != null) {
                throw new java.io.IOException(z.msg + " ");
            } else {
                throw new java.io.IOException(msg + " error: " + err);
            }
        }
    }
}

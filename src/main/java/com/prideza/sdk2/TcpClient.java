/*
 * Keeps one TCP connection to host:port. connect opens the socket and starts a ThreadPool reader
 * that hands each received chunk to a listener, write sends on the socket's output stream, and
 * close shuts both down. write does nothing until connect has succeeded, and calling connect again
 * while connected reuses the open socket.
 */
package com.prideza.sdk2;

import android.util.Log;

import com.prideza.sdk2.util.ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class TcpClient {
    public OutputStream output;
    public String host;
    public int port;
    public Socket socket;

    public TcpClient(String hostName, int port) {
        this.host = hostName;
        this.port = port;
    }

    /**
     * A write is dropped without error when there is no socket, no output stream, or the data is
     * null or empty.
     */
    public void write(byte[] data) throws IOException {
        if(socket != null && data != null && data.length > 0) {
            if(output != null) {
                Log.d("TcpClient", String.format("write %d bytes", data.length));
                output.write(data);
            }
        }
    }

    public boolean connect(final PrinterResponse<byte[]> responseListener) {
        // A new socket is opened only when none exists or the old one is closed or never
        // connected; otherwise the existing connection is kept and true is returned.
        if ((socket == null) || (socket.isClosed()) || (!socket.isConnected())) {
            try {
                socket = new Socket(host, port);
                // Disables Nagle's algorithm so small command writes go out at once instead of
                // being batched.
                socket.setTcpNoDelay(true);
                output = socket.getOutputStream();

                ThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // With a null listener no reader runs, so incoming bytes are never
                            // consumed.
                            if ((socket != null) && (responseListener != null)) {
                                InputStream inputStream = socket.getInputStream();
                                byte[] buffer = new byte[1024];
                                int numberRead;
                                while ((numberRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                                    // Copying only numberRead bytes gives each callback its own
                                    // array while the 1024-byte buffer is reused. A 30-byte reply
                                    // arrives as one 30-byte array, though TCP may split or merge
                                    // replies across reads.
                                    byte[] response = Arrays.copyOfRange(buffer, 0, numberRead);

                                    responseListener.onPrinterResponse(response);
                                }
                                // End of stream: the peer closed the connection.
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // True means the socket is open; the reader thread may still be starting.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    public void close() {
        if (socket != null) {
            try {
                // The fields are cleared only after both closes succeed; if a close throws, they
                // keep their old values.
                output.close();
                socket.close();
                socket = null;
                output = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Sends UDP datagrams and runs one background receiver that hands each incoming datagram to a
 * listener. open binds a listening socket on a thread-pool task, write reuses that socket when it
 * exists, and close shuts it and drops the listener. The caller and receiver threads share the
 * socket field.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.ThreadPool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

public class UdpConnection {
    public DatagramSocket socket;
    public int port;
    public PrinterResponse<byte[]> responseListener;

    public UdpConnection() {
    }

    public synchronized void write(String ip, int destPort, byte[] data, int offset, int count) throws IOException {

        // Initialize a datagram packet with data, address, port
        DatagramPacket packet = new DatagramPacket(data, offset, count, InetAddress.getByName(ip), destPort);
        // When a receiver socket exists, packets leave from the listening port, so replies come
        // back to it; otherwise a one-off socket with a system-chosen port is opened and always
        // closed after sending.
        if (socket != null) {
            socket.send(packet);
        } else {
            DatagramSocket udpSocket = new DatagramSocket();
            try {
                udpSocket.send(packet);
            } finally {
                udpSocket.close();
            }
        }
        KLog.i(String.format("udp write %d bytes: %s", count, new String(data)));
    }

    public synchronized void write(String ip, int destPort, byte[] data) throws IOException {
        write(ip, destPort, data, 0, data.length);
    }

    public void open(final int port, final PrinterResponse<byte[]> responseListener) throws SocketException {

        // Reopening the same port while the socket is live keeps the running receiver and also
        // keeps its old listener.
        if (this.port == port && this.socket != null) {
            return;
        }

        if (this.port != port) {
            close();
        }

        KLog.i("open udp monitor --> " + port);
        this.port = port;

        this.responseListener = responseListener;
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // The socket this receiver opened; a later open() may already have set another.
                DatagramSocket own = null;
                try {
                    // The field is set only once the task runs, so writes made just after open may
                    // still go out through a one-off socket.
                    socket = own = new DatagramSocket(port);
                    // Datagrams longer than 1024 bytes are cut to that size; the copy keeps only
                    // the bytes actually received.
                    byte[] tempBuffer = new byte[1024];
                    DatagramPacket responsePacket = new DatagramPacket(tempBuffer, 0, tempBuffer.length);
                    while (socket != null) {
                        socket.receive(responsePacket);
                        byte[] buffer = Arrays.copyOf(responsePacket.getData(), responsePacket.getLength());
                        KLog.i(String.format("udp read %d bytes from [%s:%d]: %s", buffer.length, responsePacket.getAddress().getHostAddress(), responsePacket.getPort(), new String(buffer)));
                        if (UdpConnection.this.responseListener != null) {
                            UdpConnection.this.responseListener.onPrinterResponse(buffer);
                        }
                    }
                } catch (IOException e) {
                    // If close() has already cleared the field, the exception from the closed
                    // socket ends the loop without printing.
                    if (socket != null) {
                        e.printStackTrace();
                    }
                } finally {
                    // Only this receiver's own socket is closed, never one a later open() set.
                    if (own != null && socket == own) {
                        socket.close();
                        socket = null;
                    }
                }
            }
        });

    }

    public void close() {
        KLog.i("close udp monitor --> " + port);
        responseListener = null;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}

/*
 * Sends UDP datagrams and runs one background listener on a chosen port. send uses the listening
 * socket when one is open, so replies return to the monitored port, and otherwise a short-lived
 * socket. startMonitor opens the listening socket on a ThreadPool thread and feeds each datagram
 * to the listener. stopMonitor clears the listener and closes the socket, which ends the receive
 * loop.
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

public class UdpClient {

    /**
     * Where the network settings and the search are broadcast. The system property
     * com.prideza.sdk2.broadcast points it elsewhere, e.g. 127.0.0.1 for runs and tests.
     */
    public static final String BROADCAST = System.getProperty("com.prideza.sdk2.broadcast", "255.255.255.255");

    public int port;
    public PrinterResponse<byte[]> listener;
    public DatagramSocket socket;

    /**
     * Synchronized so only one send on this client runs at a time.
     */
    public synchronized void send(String ip, int port, byte[] data, int offset, int len) throws IOException {
        DatagramPacket packet = new DatagramPacket(data, offset, len, InetAddress.getByName(ip), port);
        if (socket != null) {
            socket.send(packet);
        } else {
            // A throwaway socket bound to any free local port, closed in finally even when send
            // throws.
            DatagramSocket oneOffSocket = new DatagramSocket();
            try {
                oneOffSocket.send(packet);
            } finally {
                oneOffSocket.close();
            }
        }
        KLog.i(String.format("udp write %d bytes: %s", len, new String(data)));
    }

    public synchronized void send(String ip, int port, byte[] data) throws IOException {
        send(ip, port, data, 0, data.length);
    }

    public void startMonitor(final int port, PrinterResponse<byte[]> responseListener) throws SocketException {
        // When the same port is already monitored with a live socket, nothing happens and the new
        // listener is not installed.
        if ((this.port != port) || (socket == null)) {
            // Switching ports stops the old monitor first, so its socket closes and its loop ends.
            if (this.port != port) {
                stopMonitor();
            }
            KLog.i("open udp monitor --> " + port);

            this.port = port;
            listener = responseListener;

            ThreadPool.submit(new Runnable() {
                public void run() {
                    // The socket this monitor opened; a later startMonitor may already have set
                    // another.
                    DatagramSocket own = null;
                    try {
                        // The socket is created on the worker thread, so it can still be null
                        // right after startMonitor returns. A failure to bind the port ends up in
                        // the catch below.
                        socket = own = new DatagramSocket(port);
                        DatagramPacket packet = new DatagramPacket(new byte[1024], 0, 1024);
                        // The loop stops once stopMonitor nulls socket, and closing the socket
                        // also makes a blocked receive throw.
                        while (socket != null) {
                            socket.receive(packet);
                            // Only the received length is copied out of the shared 1024-byte
                            // buffer; for example, a 40-byte datagram yields a 40-byte array.
                            byte[] response = Arrays.copyOf(packet.getData(), packet.getLength());
                            KLog.i(String.format("udp read %d bytes from [%s:%d]: %s",
                                    response.length, packet.getAddress().getHostAddress(), packet.getPort(),
                                    new String(response)));
                            if (listener != null) {
                                listener.onPrinterResponse(response);
                            }
                        }
                    } catch (IOException e) {
                        // When socket is already null the monitor was stopped, so the expected
                        // exception from the closed socket is not printed.
                        if (socket != null) {
                            e.printStackTrace();
                        }
                    } finally {
                        // Only this monitor's own socket is closed, never one a later startMonitor
                        // set.
                        if (own != null && socket == own) {
                            socket.close();
                            socket = null;
                        }
                    }
                }
            });
        }
    }

    public void stopMonitor() {
        KLog.i("close udp monitor --> " + port);

        // Because the listener is cleared, no datagram received after this point reaches it.
        listener = null;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}

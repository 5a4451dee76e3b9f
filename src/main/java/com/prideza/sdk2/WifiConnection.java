/*
 * Connects to a printer over TCP at ip:port and plugs the socket's streams into the
 * PrinterConnection base class. resetIoError checks the address, then connects on a ThreadPool
 * thread and reports onConnected or onConnectFail. Once connected, a ping loop checks the host
 * every second and disconnects when it stops answering. closeStreams also closes the socket,
 * readBytes turns end of stream into an IOException, and writes made on the Android main thread
 * run on a worker while the caller waits.
 */
package com.prideza.sdk2;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.NetworkUtils;
import com.prideza.sdk2.util.ThreadPool;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class WifiConnection extends PrinterConnection {
    public volatile Socket socket;
    public volatile InetAddress address;
    public volatile SocketAddress socketAddress;
    public String ip;
    public int port;
    public static final String TAG = "y";

    public WifiConnection(Context context, String ip, int port, ConnectionListenerInternal listenerInternal) {
        super(context, listenerInternal);
        connectType = ConnectType.WIFI;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void resetIoError() {
        super.resetIoError();

        // A null or empty address, or one NetworkUtils.getIP rejects, fails at once on the calling
        // thread without opening a socket.
        if (TextUtils.isEmpty(ip)) {
            KLog.e(TAG, "ip is null or empty");
            onConnectFail();
            return;
        }
        byte[] ipBytes = new byte[4];
        if (!NetworkUtils.getIP(ip, ipBytes)) {
            KLog.e(TAG, "The IP address is invalid");
            onConnectFail();
            return;
        }

        ThreadPool.submit(() -> {
            // The socket is stored before connecting so that closeStreams on the failure path can
            // close it.
            socket = new Socket();
            try {
                address = Inet4Address.getByName(ip);
                socketAddress = new InetSocketAddress(address, port);

                // Gives up after 5000 ms if the printer does not accept the connection.
                socket.connect(socketAddress, 5 * 1000);
                inputStream = socket.getInputStream();
                // The inherited stream fields are set before onConnected, so they are in place
                // when listeners hear about the connection.
                outputStream =socket.getOutputStream();
                socket.setKeepAlive(true);
                onConnected();
                startPingMonitor(address.getHostAddress());
            } catch (Exception e) {
                // Any failure, including an unknown host or a connect timeout, closes what was
                // opened and reports onConnectFail.
                KLog.e(TAG, e);
                closeStreams();
                onConnectFail();
            }
        });
    }

    @Override
    public void closeStreams() {
        super.closeStreams();
        try {
            // socket is nulled in finally, so even a failed close leaves no socket behind.
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            KLog.e(TAG, e);
        } finally {
            socket = null;
        }
    }

    @Override
    public int readBytes(byte[] buffer) throws IOException {
        // End of stream means the printer closed the link, which ReadThread handles as a lost
        // connection.
        int count = super.readBytes(buffer);
        if (count < 0) {
            throw new IOException("The printer closed the connection");
        }
        return count;
    }

    @Override
    public void writeBytes(byte[] bytes) throws IOException {
        writeBytes(bytes, 0, bytes.length);
    }

    @Override
    public void writeBytes(byte[] txBuff, int offset, int length) throws IOException {
        // writes issued on the main thread are moved to a worker thread
        if (
                Thread.currentThread().getId()
                ==
                Looper.getMainLooper().getThread().getId()
        ) {
            // Android throws NetworkOnMainThreadException for socket I/O on the main thread, so
            // the write runs on a ThreadPool thread while the caller blocks on future.get. A
            // failure there comes back as an IOException carrying the cause's message.
            Future future = ThreadPool.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    WifiConnection.super.writeBytes(txBuff, offset, length);
                    return WifiConnection.this.isConnected();
                }
            });
            try {
                future.get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }
        } else {
            super.writeBytes(txBuff, offset, length);
        }
    }

    public final void startPingMonitor(final String address) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // The check runs once a second, so the loop ends within about a second
                        // after isConnected turns false.
                        Thread.sleep(1 * 1000);
                        if (!isConnected()) {
                            KLog.i("Stop ping thread.");
                            break;
                        } else if (!NetworkUtils.isAvailableByPing(address)) {
                            // A failed ping counts as a lost link and ends the loop.
                            KLog.e("Failed to ping ip: " + address);
                            // disconnect is called only if the link is still connected, since
                            // another path may have closed it during the ping.
                            if (isConnected()) disconnect();
                            KLog.i("Stop ping thread.");
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the sleep also ends the loop.
                    KLog.e(TAG, e);
                    KLog.i("Stop ping thread.");
                }
            }
        });
    }

}

package com.prideza.sdk2;

import android.content.Context;

import com.prideza.sdk2.command.Cmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Base for printer links. start() runs a read and a write thread over one stream pair. A command
 * with a response listener gets the next data read after it is written, or null on timeout.
 */
public abstract class PrinterConnection {

    public ConnectType connectType;
    public InputStream inputStream;
    public OutputStream outputStream;
    public PrinterResponse<byte[]> responseListener;
    public ConnectionListenerInternal connectionListener;

    public Context context;
    public volatile boolean connected;
    public ReadThread readThread;
    public WriteThread writeThread;

    public PrinterConnection(Context context, ConnectionListenerInternal connectionListener) {
        // Keeps the application context so the connection does not hold an Activity alive.
        this.context = context.getApplicationContext();
        this.connectionListener = connectionListener;
    }

    public ConnectType getConnectType() {
        return connectType;
    }

    public void write(byte[] value) throws IOException {
        if (outputStream != null) {
            outputStream.write(value);
        } else {
            throw new IOException("OutputStream is null");
        }
    }

    public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (outputStream != null) {
            outputStream.write(buffer, byteOffset, byteCount);
        } else {
            throw new IOException("OutputStream is null");
        }
    }

    public int read(byte[] buffer) throws IOException {
        if (inputStream != null) {
            int len = inputStream.read(buffer);
            return len;
        } else {
            throw new IOException("OutputStream is null");
        }
    }

    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (inputStream != null) {
            int len = inputStream.read(buffer, byteOffset, byteCount);
            return len;
        } else {
            throw new IOException("OutputStream is null");
        }
    }

    /**
     * Returns false when not connected or when the 1000-entry write queue is full. The listener is
     * attached to cmd before queuing.
     */
    public boolean send(Cmd cmd, PrinterResponse<byte[]> responseListener) {
        if (connected && writeThread != null) {
            cmd.setResponseListener(responseListener);
            return writeThread.enqueue(cmd);
        }
        return false;
    }

    /**
     * Null or empty arrays are rejected with false.
     */
    public boolean sendBytes(byte[] bytes) {
        if (connected && writeThread != null) {
            return writeThread.enqueue(bytes);
        }
        return false;
    }

    public abstract void open();

    /**
     * Both worker threads call this on I/O errors. Every call notifies onPrinterDisconnect.
     */
    public void close() {
        Logger.info("Connection", "Printer disconnect");
        this.connected = false;
        if (writeThread != null) {
            // wakes the write thread blocked on the queue
            writeThread.enqueue(new Cmd() {
                @Override
                public byte[] getBytes() {
                    return new byte[0];
                }
            });
        }

        try {

            // Closing the streams unblocks a pending read. ReadThread then gets an IOException
            // with connected false and exits.
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            Logger.error("Connection", e);
        }
        if (connectionListener != null) {
            connectionListener.onPrinterDisconnect();
        }
    }

    public void start() {
        Logger.info("Connection", "Printer connected");
        // Set before the threads start, because both loops end as soon as connected is false.
        this.connected = true;

        readThread = new ReadThread();
        readThread.start();

        // Started after readThread is assigned, because WriteThread calls readThread.schedule().
        writeThread = new WriteThread();
        writeThread.start();


        if (connectionListener != null) {
            connectionListener.onPrinterConnected();
        }
    }

    public void notifyConnectFail(){
        Logger.info("Connection", "Printer connect fail");
        if (connectionListener != null) {
            connectionListener.onPrinterConnectFail();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void setResponseListener(PrinterResponse<byte[]> responseListener) {
        this.responseListener = responseListener;
    }

    public class ReadThread extends Thread {
        public final PrinterConnection connection;
        public final byte[] readBuffer;
        public final byte[] cacheBuffer;
        public int cacheLength;
        public final BlockingDeque<Cmd> pendingCommands;

        public ScheduledExecutorService timeoutExecutor;

        public ReadThread() {
            this.connection = PrinterConnection.this;
            this.readBuffer = new byte[1024];
            this.cacheBuffer = new byte[2048];
            this.cacheLength = 0;
            this.pendingCommands = new LinkedBlockingDeque<>(100);
        }

        @Override
        public void run() {
            super.run();

            while (connected) {
                try {
                    int len = connection.read(readBuffer);
                    if (len > 0) {
                        Logger.info("Connection", "read " + len + " bytes");

                        // Only the oldest pending command receives data, so responses must come
                        // back in write order.
                        Cmd cmd = pendingCommands.peek();
                        if (cmd != null && cmd.getResponseListener() != null) {
                            // A read-until-timeout command collects chunks in cacheBuffer (2048
                            // bytes) while in time and while they fit, and its timer delivers them
                            // later. Otherwise the command is removed and gets just this chunk.
                            if (cmd.isReadUntilTimeout() &&
                                    cacheLength + len <= cacheBuffer.length &&
                                    (System.currentTimeMillis() - cmd.getWriteTimeStamp()) < cmd.getResponseTimeout()) {
                                //if buffer is enough, and current time not out
                                //copy to cache buffer
                                System.arraycopy(readBuffer, 0, cacheBuffer, cacheLength, len);
                                cacheLength += len;
                            } else {
                                //remove from list
                                pendingCommands.poll();
                                //notify buffer
                                cmd.getResponseListener().onPrinterResponse(Arrays.copyOf(readBuffer, len));
                            }
                        }
                        // Every chunk also goes to the connection-wide listener, whether or not a
                        // command took it.
                        if(responseListener != null) {
                            responseListener.onPrinterResponse(Arrays.copyOf(readBuffer, len));
                        }
                    }
                } catch (IOException e) {
                    // A read failure after close() is expected, and the loop condition then ends
                    // the thread.
                    if (!connected) {
                        continue;
                    }
                    Logger.error("Connection", "IOException on read data");
                    Logger.error("Connection", e);
                    connection.close();
                }
            }
            Logger.error(PrinterConnection.class.getName(), "Connection was lost, stop ReadThread!");
            pendingCommands.clear();
            //close executor
            if (timeoutExecutor != null && !timeoutExecutor.isShutdown()) {
                timeoutExecutor.shutdown();
                timeoutExecutor = null;
            }
        }

        /**
         * Arms the response timeout, then adds cmd to the pending list. offerLast fails when 100
         * commands are pending, but the timer still fires.
         */
        public boolean schedule(Cmd cmd) {
            if (timeoutExecutor == null || timeoutExecutor.isShutdown()) {
                timeoutExecutor = Executors.newScheduledThreadPool(5);
            }

            timeoutExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    PrinterResponse<byte[]> listener = cmd.getResponseListener();
                    // True only if no read consumed cmd first, so only commands still waiting are
                    // timed out.
                    if (pendingCommands.remove(cmd)) {
                        if (listener != null) {
                            // Null signals the timeout.
                            listener.onPrinterResponse(null);
                        }
                        //check read until timeout flag
                        if (cmd.isReadUntilTimeout() && listener != null) {
                            // A read-until-timeout listener is called a second time, with the
                            // bytes cached so far, or with null again if none arrived.
                            if (cacheLength > 0) {
                                listener.onPrinterResponse(Arrays.copyOf(cacheBuffer, cacheLength));
                            } else {
                                listener.onPrinterResponse(null);
                            }
                            cacheLength = 0;
                        }
                    }
                }
            }, cmd.getResponseTimeout(), TimeUnit.MILLISECONDS);
            return pendingCommands.offerLast(cmd);
        }
    }

    public class WriteThread extends Thread {
        public final PrinterConnection connection;
        /**
         * Holds up to 1000 commands. enqueue fails rather than blocks when full.
         */
        public final BlockingDeque<Cmd> commandQueue = new LinkedBlockingDeque<>(1000);

        public WriteThread() {
            connection = PrinterConnection.this;
        }

        public boolean enqueue(final Cmd command) {
            if (command != null) {
                return commandQueue.offerLast(command);
            }
            return false;
        }

        public boolean enqueue(final byte[] bytes) {
            if (bytes != null && bytes.length > 0) {
                return commandQueue.offerLast(new Cmd() {
                    @Override
                    public byte[] getBytes() {
                        return bytes;
                    }
                });
            }
            return false;
        }

        @Override
        public void run() {
            super.run();

            while (connected) {
                try {
                    Cmd command = commandQueue.takeFirst();
                    byte[] bytes = command.getBytes();
                    // Rechecked after waking so the close() wake-up command and anything queued
                    // after close are not written.
                    if (connected) {
                        if (bytes != null && bytes.length > 0) {
                            // The timer starts before the write, so the response timeout also
                            // covers write time.
                            if (command.getResponseListener() != null) {
                                //start cmd timeout
                                connection.readThread.schedule(command);
                            }
                            // Clears bytes cached for an earlier command so they are not delivered
                            // with this one's.
                            if (command.isReadUntilTimeout()) {
                                connection.readThread.cacheLength = 0;
                            }
                            Logger.info("Connection", "write " + bytes.length + " bytes");
                            connection.write(bytes);
                            // ReadThread measures its caching window from this timestamp.
                            command.setWriteTimeStamp(System.currentTimeMillis());
                        }
                    }
                } catch (IOException e) {
                    // Only a failure while still connected closes the connection. After close the
                    // thread just ends.
                    if (connected) {
                        Logger.error("Connection", e);
                        connection.close();
                    }
                } catch (Exception e) {
                    // Other failures, including interruption, are logged and the loop goes on.
                    Logger.error("Connection", e);
                }
            }
            Logger.error("Connection", "Lost connection, stop WriteThread!");
            commandQueue.clear();
        }
    }

}

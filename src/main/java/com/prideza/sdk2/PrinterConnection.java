/*
 * Base class for a printer link. A subclass supplies the input and output streams and then calls
 * onConnected or onConnectFail. onConnected starts one reader thread and one writer thread.
 * Commands go through the writer's queue. A command with a response listener is first registered
 * with the reader, which hands it the next bytes read or a null or partial reply on timeout. The
 * connected flag is the loop condition for both threads, and disconnect clears it and closes the
 * streams to stop them.
 */
package com.prideza.sdk2;

import android.content.Context;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.KLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class PrinterConnection {

    private static final String TAG = "Connection";

    /**
     * Volatile because the reader thread, the writer thread and callers all check it without
     * locking.
     */
    public volatile boolean connected;
    public Context appContext;
    public OutputStream outputStream;
    public InputStream inputStream;

    public ReadThread readThread;
    public WriteThread writeThread;

    public ConnectType connectType;
    /**
     * Set by either thread when I/O fails while connected. resetIoError clears it.
     */
    public boolean ioError = false;

    public ConnectionListenerInternal listener;

    /**
     * Receives a copy of every chunk read, whether or not a command is waiting for it.
     */
    public PrinterResponse<byte[]> responseListener;


    public PrinterConnection(Context context, ConnectionListenerInternal listener) {
        appContext = context.getApplicationContext();
        this.listener = listener;
    }


    public boolean isIoError() {
        return ioError;
    }

    public void resetIoError() {
        this.ioError = false;
    }

    public ConnectType getConnectType() {
        return connectType;
    }

    public void writeBytes(byte[] data) throws IOException {
        if (outputStream != null) {
            outputStream.write(data);
        } else {
            throw new IOException("OutputStream is null");
        }
    }

    public void writeBytes(byte[] data, int offset, int length) throws IOException {
        if (outputStream != null) {
            outputStream.write(data, offset, length);
        } else {
            throw new IOException("OutputStream is null");
        }
    }

    public int readBytes(byte[] buffer) throws IOException {
        if (inputStream != null) {
            return inputStream.read(buffer);
        } else {
            throw new IOException("InputStream is null");
        }
    }

    public int readBytes(byte[] buffer, int offset, int length) throws IOException {
        if (inputStream != null) {
            return inputStream.read(buffer, offset, length);
        } else {
            throw new IOException("InputStream is null");
        }
    }

    /**
     * Returns false when not connected, before onConnected has created the writer, or when the
     * writer queue is full. The listener is attached to the command before it is queued, so the
     * writer sees it when deciding whether to register the command with the reader.
     */
    public boolean sendCommand(Cmd cmd, PrinterResponse<byte[]> responseListener) {
        if (!connected) {
            return false;
        }
        if (writeThread != null) {
            cmd.setResponseListener(responseListener);
            return writeThread.enqueue(cmd);
        }
        return false;
    }

    /**
     * Raw bytes are wrapped in a Cmd without a listener, so no reply is tracked for them. Null or
     * empty data returns false.
     */
    public boolean sendBytes(byte[] data) {

        if (!connected) {
            return false;
        }

        if (writeThread != null) {
            return writeThread.enqueue(data);
        }

        return false;
    }

    /**
     * The writer may be blocked in takeFirst. The empty command wakes it, it skips the empty data,
     * and it then sees connected is false and leaves its loop.
     */
    public void closeStreams() {
        if (writeThread != null) {
            writeThread.enqueue(new Cmd() {
                @Override
                public byte[] getBytes() {
                    return new byte[0];
                }
            });
        }
        // Closing the input can end a blocked read with an IOException. The reader ignores that
        // exception once connected is already false.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            KLog.e(TAG, e);
        } finally {
            inputStream = null;
            outputStream = null;
        }
    }

    public void disconnect() {
        KLog.i(TAG, "Printer disconnect");
        // Cleared before the streams close so both threads treat the resulting I/O errors as
        // shutdown, not as ioError.
        connected = false;
        closeStreams();
        if (this.listener != null) {
            listener.onPrinterDisconnect();
        }
    }

    public void onConnected() {
        KLog.i(TAG, "Printer connected");
        // Set before the threads start because each loop runs only while connected is true. Every
        // call creates a fresh pair of threads.
        connected = true;
        readThread = new ReadThread();
        readThread.start();
        writeThread = new WriteThread();
        writeThread.start();
        if (this.listener != null) {
            listener.onPrinterConnected();
        }
    }

    public void onConnectFail() {
        KLog.i(TAG, "Printer connect fail");
        if (this.listener != null) {
            listener.onPrinterConnectFail();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void setResponseListener(PrinterResponse<byte[]> responseListener) {
        this.responseListener = responseListener;
    }


    /**
     * Reads chunks and routes each one to the oldest pending command. A scheduled timeout
     * completes a command that gets no reply in time. Commands wait here in the order the writer
     * sent them.
     */
    public class ReadThread extends Thread {

        public final PrinterConnection connection;

        /**
         * Chunks are read up to 1024 bytes at a time. Read-until-timeout replies build up in
         * responseBuffer, up to 2048 bytes, and responseLength is also reset from the writer
         * thread.
         */
        public final byte[] readBuffer = new byte[1024];
        public final byte[] responseBuffer = new byte[1024 * 2];
        public int responseLength = 0;

        /**
         * Holds at most 100 commands that are waiting for a reply.
         */
        public final BlockingDeque<Cmd> pendingCmds = new LinkedBlockingDeque<>(100);
        public ScheduledExecutorService timeoutExecutor;

        {
            connection = PrinterConnection.this;
        }


        /**
         * The timeout is scheduled before the command is queued. If offerLast fails because the
         * queue is full, the timeout later finds nothing to remove and does nothing. The pool is
         * created lazily and created again after run() shuts it down.
         */
        public boolean scheduleCmd(final Cmd cmd) {

            if (this.timeoutExecutor == null || this.timeoutExecutor.isShutdown()) {
                this.timeoutExecutor = Executors.newScheduledThreadPool(5);
            }

            this.timeoutExecutor.schedule(new Runnable() {
                @Override
                public void run() {

                    final PrinterResponse<byte[]> responseListener = cmd.getResponseListener();

                    // remove succeeds only if no reply has already taken the command, so each
                    // command is completed once. Either a reply or the timeout completes it.
                    if (pendingCmds.remove(cmd)) {
                        // cmd timeout
                        if (responseListener != null && !cmd.isReadUntilTimeout()) {
                            responseListener.onPrinterResponse(null);
                        }
                        if (cmd.isReadUntilTimeout() && responseListener != null) {
                            // A read-until-timeout command gets whatever it gathered, or null if
                            // nothing arrived, and the buffer is emptied for the next command.
                            if (responseLength > 0) {
                                responseListener.onPrinterResponse(Arrays.copyOf(responseBuffer, responseLength));
                            } else {
                                responseListener.onPrinterResponse(null);
                            }

                            ReadThread.this.responseLength = 0;
                        }
                    }
                }
            }, cmd.getResponseTimeout(), TimeUnit.MILLISECONDS);

            return pendingCmds.offerLast(cmd);
        }

        @Override
        public void run() {
            super.run();

            while (connection.connected) {
                try {
                    // A count of 0 or -1 is skipped, and the loop reads again while still
                    // connected.
                    int readCount = connection.readBytes(readBuffer);
                    if (readCount > 0) {
                        KLog.i(TAG, "read " + readCount + " bytes");
                        Cmd cmd = pendingCmds.peek();
                        if (cmd != null && cmd.getResponseListener() != null) {
                            // Keeps accumulating while the chunk fits and the timeout since the
                            // write has not passed. Otherwise the command is popped and gets what
                            // it gathered so far followed by this chunk.
                            if (cmd.isReadUntilTimeout() &&
                                    responseLength + readCount <= responseBuffer.length &&
                                (System.currentTimeMillis() - cmd.getWriteTimeStamp()) < cmd.getResponseTimeout()) {
                                System.arraycopy(readBuffer, 0, responseBuffer, responseLength, readCount);
                                responseLength += readCount;
                            } else {
                                pendingCmds.poll();
                                // For example, with 300 bytes gathered and a 100-byte chunk
                                // arriving after the timeout, the reply is 400 bytes: the gathered
                                // bytes followed by the chunk. A normal command gets exactly the
                                // chunk.
                                byte[] reply = cmd.isReadUntilTimeout() ? Arrays.copyOf(responseBuffer, responseLength + readCount) : new byte[readCount];
                                System.arraycopy(readBuffer, 0, reply, reply.length - readCount, readCount);
                                cmd.getResponseListener().onPrinterResponse(reply);
                            }
                        }

                        // This runs for every chunk, including one already given to a command.
                        if (responseListener != null) {
                            responseListener.onPrinterResponse(Arrays.copyOf(readBuffer, readCount));
                        }
                    }

                } catch (IOException e) {
                    // An exception after disconnect has cleared the flag is expected and ignored.
                    if (connection.connected) {
                        KLog.e(TAG, "IOException on read data");
                        KLog.e(TAG, e);
                        ioError = true;
                        disconnect();
                    }
                }
            }
            KLog.e(PrinterConnection.class.getName(), "Connection was lost, stop ReadThread!");
            // Clearing the pending commands first means any timeout task that still runs finds no
            // command to report.
            pendingCmds.clear();

            if (timeoutExecutor != null && !timeoutExecutor.isShutdown()) {
                timeoutExecutor.shutdown();
                timeoutExecutor = null;
            }
        }
    }


    /**
     * Sends queued commands one at a time, in order, on its own thread. Both enqueue methods
     * return false for null or empty input, or when 1000 commands are already waiting.
     */
    public class WriteThread extends Thread {

        public final PrinterConnection connection;
        public final BlockingDeque<Cmd> cmdQueue = new LinkedBlockingDeque<>(1000);

        {
            connection = PrinterConnection.this;
        }

        public boolean enqueue(final Cmd cmd) {
            if (cmd != null) {
                return cmdQueue.offerLast(cmd);
            }
            return false;
        }

        public boolean enqueue(final byte[] bytes) {
            if (bytes != null && bytes.length > 0) {
                return cmdQueue.offerLast(new Cmd() {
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

            while (connection.connected) {
                try {
                    // Blocks until a command arrives. closeStreams queues an empty command so this
                    // returns during shutdown.
                    Cmd cmd = cmdQueue.takeFirst();
                    byte[] data = cmd.getBytes();
                    if (connection.connected && data != null && data.length > 0) {

                        if (cmd.getResponseListener() != null) {
                            // The command is registered before its bytes are written, so a fast
                            // reply cannot arrive before it is waiting.
                            if (!readThread.scheduleCmd(cmd)) {
                                // The pending queue is full, so no reply or timeout can reach it.
                                cmd.getResponseListener().onPrinterResponse(null);
                            }
                        }

                        if (cmd.isReadUntilTimeout()) {
                            // Starts the shared accumulation buffer empty before the request goes
                            // out, so bytes left from an earlier reply are not included.
                            readThread.responseLength = 0;
                        }

                        KLog.i(TAG, "write " + data.length + " bytes");
                        connection.writeBytes(data);
                        // The timestamp is set after the write. The reader compares against it to
                        // decide whether a read-until-timeout reply is still within its window.
                        cmd.setWriteTimeStamp(System.currentTimeMillis());
                    }
                } catch (IOException e) {
                    if (connection.connected) {
                        KLog.e(TAG, e);
                        ioError = true;
                        disconnect();
                    }
                } catch (Exception e) {
                    KLog.e(TAG, e);
                }
            }
            KLog.e(TAG, "Lost connection, stop WriteThread!");
            cmdQueue.clear();
        }
    }
}

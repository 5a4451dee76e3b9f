package com.prideza.sdk2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prideza.sdk2.model.WifiPrinterDevice;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in printer for the tests (not a real printer): a TCP listener on 127.0.0.1 that keeps
 * every byte it receives and answers the queries a test tells it to.
 */
public class StandInPrinter implements AutoCloseable {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Map<String, byte[][]> answers = new LinkedHashMap<>();
    private volatile ServerSocket server;
    private volatile Socket client;
    public final int port;

    public StandInPrinter() throws IOException {
        this(0);
    }

    public StandInPrinter(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        this.port = server.getLocalPort();
        Thread accept = new Thread(this::acceptLoop, "stand-in-printer");
        accept.setDaemon(true);
        accept.start();
    }

    /** When a read holds query, the printer writes the reply parts, 50 ms apart. */
    public synchronized void answer(byte[] query, byte[]... replyParts) {
        answers.put(latin1(query), replyParts);
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public String receivedText() {
        return latin1(received());
    }

    /** Drops the current link with the SDK, as a printer that loses power would. */
    public void dropClient() throws IOException {
        if (client != null) {
            client.close();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropClient();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                client = socket;
                Thread reader = new Thread(() -> serve(socket), "stand-in-printer-client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // the listener was closed
        }
    }

    private void serve(Socket socket) {
        byte[] buffer = new byte[4096];
        try (InputStream in = socket.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                byte[][] reply = null;
                synchronized (this) {
                    received.write(buffer, 0, n);
                    String chunk = latin1(java.util.Arrays.copyOf(buffer, n));
                    for (Map.Entry<String, byte[][]> entry : answers.entrySet()) {
                        if (chunk.contains(entry.getKey())) {
                            reply = entry.getValue();
                        }
                    }
                }
                if (reply != null) {
                    for (byte[] part : reply) {
                        Thread.sleep(50);
                        socket.getOutputStream().write(part);
                        socket.getOutputStream().flush();
                    }
                }
            }
        } catch (IOException | InterruptedException closed) {
            // the link was closed
        }
    }

    static String latin1(byte[] data) {
        return new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Does the host's part that Robolectric leaves lazy: Android creates the manifest's
     * PrinterContentProvider when the app process starts.
     */
    public static void startHost() {
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.prideza.sdk2.printerprovider").close();
    }

    /** Connects a Printer to this stand-in over Wi-Fi, as an app would, and returns it. */
    public Printer connect(RecordingListener listener) throws InterruptedException {
        Printer.addConnectionListener(listener);
        WifiPrinterDevice device = new WifiPrinterDevice();
        device.setIp("127.0.0.1");
        device.setPort(port);
        Printer.connect(device);
        waitFor(() -> listener.printer != null, 8000);
        return listener.printer;
    }

    /** Runs the main looper until the condition holds, failing after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

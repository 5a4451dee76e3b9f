package com.prideza.sdk2;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.junit.Assert.assertEquals;

import android.serialport.SerialPortFinder;

import com.prideza.sdk2.model.SerialPortPrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serial printers through the android.serialport stand-in. A FIFO stands in for a line with a
 * loopback plug: what the SDK sends comes back on its input.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    /**
     * Holds the FIFO, which is deleted along with the folder.
     */
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    private final RecordingListener listener = new RecordingListener();
    private final List<String> events = listener.events;
    private final List<byte[]> responses = new CopyOnWriteArrayList<>();
    /**
     * Volatile because it is set on the writer thread and closed by tearDown on the test thread.
     */
    private volatile FileOutputStream lineHolder;

    @Before
    public void setUp() {
        StandInPrinter.startHost();
        Printer.addConnectionListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        if (listener.printer != null) {
            listener.printer.disconnect();
        }
        if (lineHolder != null) {
            lineHolder.close();
        }
        Printer.removeAllConnectionListener();
    }

    @Test
    public void searchListsTheFinderPathsAt9600Baud() {
        // The expected list comes from the same finder, so the search must report every path in
        // the finder's order and then "completed".
        List<String> expected = new ArrayList<>();
        for (String path : new SerialPortFinder().getAllDevicesPath()) {
            expected.add(path + "@9600");
        }
        expected.add("completed");
        List<String> found = new ArrayList<>();
        new PrinterFinder().searchPrinters(ConnectType.SERIAL_PORT, new PrinterFinder.SimpleSearchPrinterResultListener() {
            @Override
            public void onSearchSerialPortPrinter(SerialPortPrinterDevice device) {
                found.add(device.getPath() + "@" + device.getBaudRate());
            }

            @Override
            public void onSearchCompleted() {
                found.add("completed");
            }
        });
        // Compared without waiting, so the results and the completion callback are all delivered
        // before searchPrinters returns.
        assertEquals(expected, found);
    }

    @Test
    public void connectOpensThePathAndBytesGoOutAndComeBack() throws Exception {
        File line = new File(dir.getRoot(), "ttyPRN0");
        // The FIFO is made with the host's mkfifo command, which must exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", line.getPath()).start().waitFor());
        // A FIFO opens for reading only once a writer is there: the other end keeps one open.
        Thread otherEnd = new Thread(() -> {
            try {
                lineHolder = new FileOutputStream(line);
            } catch (Exception ignored) {
            }
        });
        otherEnd.start();

        Printer.connect(new SerialPortPrinterDevice(line.getPath(), 9600));
        waitFor(() -> !events.isEmpty(), 3000);
        assertEquals("connected", events.get(0));

        // The FIFO returns the written bytes on the input, so the reply to "~!T" is the same three
        // bytes.
        listener.printer.print("~!T".getBytes(), responses::add);
        waitFor(() -> !responses.isEmpty(), 3000);
        assertEquals("~!T", new String(responses.get(0)));
    }

    @Test
    public void pathThatCannotBeOpenedFailsTheConnect() throws Exception {
        Printer.connect(new SerialPortPrinterDevice(new File(dir.getRoot(), "ttyMissing").getPath(), 9600));
        waitFor(() -> !events.isEmpty(), 3000);
        // Exactly one event is expected: a failed open gives "fail" and never "connected" first.
        assertEquals("[fail]", events.toString());
    }
}

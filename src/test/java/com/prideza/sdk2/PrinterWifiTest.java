package com.prideza.sdk2;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prideza.sdk2.model.WifiPrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PrinterWifiTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile Printer printer;
    private StandInPrinter standIn;

    private final ConnectionListener listener = new ConnectionListener() {
        @Override
        public void onPrinterConnected(Printer p) {
            printer = p;
            events.add("connected");
        }

        @Override
        public void onPrinterDisconnect(Printer p) {
            events.add("disconnect");
        }

        @Override
        public void onPrinterConnectFail(Printer p) {
            events.add("fail");
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInPrinter.startHost();
        standIn = new StandInPrinter();
        Printer.addConnectionListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        if (printer != null) {
            printer.disconnect();
        }
        Printer.removeAllConnectionListener();
        standIn.close();
    }

    private Printer connect(int port) throws Exception {
        WifiPrinterDevice device = new WifiPrinterDevice();
        device.setIp("127.0.0.1");
        device.setPort(port);
        Printer.connect(device);
        waitFor(() -> !events.isEmpty(), 8000);
        return printer;
    }

    @Test
    public void connectsOverWifiAndPrintReachesThePrinter() throws Exception {
        Printer p = connect(standIn.port);
        assertEquals("connected", events.get(0));
        p.print("SIZE 40 mm,30 mm\r\n".getBytes());
        waitFor(() -> standIn.receivedText().equals("SIZE 40 mm,30 mm\r\n"), 3000);
        assertTrue(p.isConnected());
    }
}

package com.prideza.sdk2;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.prideza.sdk2.model.WifiPrinterDevice;
import com.prideza.sdk2.util.KLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PrinterFinderWifiTest {

    @After
    public void tearDown() {
        // Turns logging back off so it does not carry into other tests.
        KLog.init(false, null);
    }

    /**
     * The search socket binds the printers' port 3000 itself and sends the request from it, so on
     * one host no stand-in can hold 127.0.0.1:3000 beside it: the request lands in the SDK's own
     * socket (its log shows it read "B[]G"), and the stand-in answers to that socket, the
     * request's source address and port, as a printer would.
     */
    @Test
    public void searchReportsTheReplyingPrinterOnTheMainLooperThenCompletes() throws Exception {
        StandInPrinter.startHost();
        KLog.init(true, null);
        // Binding and releasing port 3000 waits out another test's socket so the SDK's search
        // socket can bind it.
        NetworkSetupTest.bindPrinterPort().close();
        List<Object> events = new CopyOnWriteArrayList<>();
        new PrinterFinder().searchPrinters(ConnectType.WIFI, new PrinterFinder.SimpleSearchPrinterResultListener() {
            @Override
            public void onSearchNetworkPrinter(WifiPrinterDevice device) {
                events.add(Looper.myLooper() == Looper.getMainLooper() ? device : "off the main looper");
            }

            @Override
            public void onSearchCompleted() {
                events.add("completed");
            }
        });
        // The search request is 4 bytes, so this log line means the SDK's socket is listening.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("udp read 4 bytes from [127.0.0.1:3000]: B[]G")), 3000);
        try (DatagramSocket printer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // This reply lacks a MAC field and produces no device event.
            reply(printer, "VER:1.2;DEVICENAME:no mac;");
            // The space-separated MAC comes back dash-separated, DHCP:Enable becomes isDhcp true,
            // and PRNPORT sets the port.
            reply(printer, "ID:7;DEVICENAME:P-58;VER:1.2;MFC:PZ;SN:S1;MAC:00 11 22 AA BB CC;DHCP:Enable;"
                    + "DTIMEOUT:30;IP:127.0.0.1;SUBNETWORK:255.255.255.0;GATEWAY:127.0.0.254;PRNPORT:9101;");
        }
        waitFor(() -> events.contains("completed"), 3000);

        // Exactly one device, then the completion.
        assertEquals(2, events.size());
        assertEquals("completed", events.get(1));
        WifiPrinterDevice device = (WifiPrinterDevice) events.get(0);
        assertEquals("P-58", device.getPrinterName());
        assertEquals("127.0.0.1", device.getIp());
        assertEquals(9101, device.getPort());
        assertEquals("00-11-22-AA-BB-CC", device.getMac());
        assertTrue(device.isDhcp());
        assertEquals("30", device.getDhcpTimeout());
        assertEquals("255.255.255.0", device.getNetmask());
        assertEquals("127.0.0.254", device.getGateway());
        assertEquals("S1", device.getSn());
    }

    private static void reply(DatagramSocket printer, String text) throws Exception {
        byte[] data = text.getBytes("US-ASCII");
        // Sent to port 3000, where the SDK's search socket reads replies.
        printer.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 3000));
    }
}

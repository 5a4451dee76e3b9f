/*
 * Checks Printer's network setup calls. setPrinterNetwork sends settings over TCP port 9100 and
 * reports success through a callback. The UDP calls send frames addressed by MAC to port 3000 on
 * loopback, where a socket bound by the test receives them. frame builds the expected datagrams,
 * receive skips search requests, and bindPrinterPort retries until the port is free.
 */
package com.prideza.sdk2;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NetworkSetupTest {
    /**
     * MAC is the text form passed to the SDK; MAC_BLOCK is its six bytes framed as every datagram
     * starts.
     */
    private static final String MAC = "00-11-22-AA-BB-CC";
    private static final byte[] MAC_BLOCK = {'B', '[', 0x00, 0x11, 0x22, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, ']'};
    /**
     * The frame that closes each UDP settings sequence and is the only frame of
     * setPrinterRebootUdp.
     */
    private static final byte[] REBOOT = frame("EJKE02");

    /** UDP stand-in printer on 127.0.0.1:3000, where UdpClient.BROADCAST points the tests. */
    private DatagramSocket printer;

    @Before
    public void setUp() throws Exception {
        StandInPrinter.startHost();
    }

    @After
    public void tearDown() {
        // The TCP test binds no UDP socket, so this stays null there.
        if (printer != null) {
            printer.close();
        }
    }

    @Test
    public void setPrinterNetworkSendsTheSettingsFramesOverTcpAndReportsTheResult() throws Exception {
        List<Boolean> results = new CopyOnWriteArrayList<>();
        // An empty ip returns at once without a callback; nothing listening on 9100 gives false.
        Printer.setPrinterNetwork("", "10.0.0.5", null, null, results::add);
        Printer.setPrinterNetwork("127.0.0.1", "10.0.0.5", null, null, results::add);
        waitFor(() -> !results.isEmpty(), 3000);
        // The pause lets any late callback from the empty-ip call show up before asserting a
        // single result.
        Thread.sleep(100);
        assertEquals(Collections.singletonList(false), results);

        StandInPrinter standIn;
        try {
            standIn = new StandInPrinter(9100);
        } catch (IOException e) {
            throw new AssertionError("port 9100 on 127.0.0.1 is busy", e);
        }
        try {
            Printer.setPrinterNetwork("127.0.0.1", "10.0.0.5", "10.0.0.1", "255.255.255.0", results::add);
            // Three settings frames of 11 bytes each make 33.
            waitFor(() -> results.size() == 2 && standIn.received().length == 33, 3000);
        } finally {
            standIn.close();
        }
        assertEquals(true, results.get(1));
        // The frames carry the ip, gateway and netmask in that order, each as four raw bytes after
        // a seven-byte prefix.
        assertArrayEquals(concat(
                new byte[]{0x1F, 0x1B, 0x1F, (byte) 0x91, 0x00, 0x49, 'P', 10, 0, 0, 5},
                new byte[]{0x1F, 0x1B, 0x1F, (byte) 0x91, 0x00, 0x49, 'F', 10, 0, 0, 1},
                new byte[]{0x1F, 0x1B, 0x1F, (byte) 0x91, 0x00, 0x49, 'E', (byte) 255, (byte) 255, (byte) 255, 0}),
                standIn.received());
    }

    @Test
    public void udpSettingsDhcpAndRebootReachThePrinterAsMacAddressedFrames() throws Exception {
        printer = bindPrinterPort();

        // Each non-null address goes out as its own frame, then the reboot frame.
        Printer.setPrinterNetworkUdp(MAC, "10.0.0.5", "10.0.0.1", "255.255.255.0");
        assertArrayEquals(frame("YJKE02GPRINTERGPI10.0.0.5"), receive());
        assertArrayEquals(frame("YJKE02GPRINTERGPW10.0.0.1"), receive());
        assertArrayEquals(frame("YJKE02GPRINTERGPS255.255.255.0"), receive());
        assertArrayEquals(REBOOT, receive());

        // true is sent as "1" and the timeout 30 as text, then the reboot frame.
        Printer.setPrinterNetworkDhcp(MAC, true, 30);
        assertArrayEquals(frame("YJKE02GPRINTERGPD1"), receive());
        assertArrayEquals(frame("YJKE02GPRINTERGPt30"), receive());
        assertArrayEquals(REBOOT, receive());

        Printer.setPrinterRebootUdp(MAC);
        assertArrayEquals(REBOOT, receive());
    }

    @Test
    public void anInvalidMacOrAddressSendsNothing() throws Exception {
        printer = bindPrinterPort();

        // A five-group MAC, a three-octet address, a MAC with non-hex "XX" and an empty MAC each
        // send nothing; only the final valid reboot goes out.
        Printer.setPrinterNetworkUdp("00-11-22-AA-BB", "10.0.0.5", null, null);
        Printer.setPrinterNetworkUdp(MAC, "10.0.0", null, null);
        Printer.setPrinterNetworkDhcp("00-11-22-AA-BB-XX", false, 30);
        Printer.setPrinterRebootUdp("");
        Printer.setPrinterRebootUdp(MAC);

        List<byte[]> received = new ArrayList<>();
        // A short timeout ends the drain loop by SocketTimeoutException once nothing more arrives.
        printer.setSoTimeout(300);
        try {
            while (true) {
                received.add(receive());
            }
        } catch (SocketTimeoutException drained) {
            // nothing more arrived
        }
        assertEquals(1, received.size());
        assertArrayEquals(REBOOT, received.get(0));
    }

    /** 'B', '[', the six MAC bytes, ']', then the text. */
    private static byte[] frame(String text) {
        return concat(MAC_BLOCK, text.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** The next frame, passing over the "B[]G" search requests a Wi-Fi search elsewhere may send. */
    private byte[] receive() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        do {
            printer.receive(packet);
        } while (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).equals("B[]G"));
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** Waits up to 2 s for a search socket of another test to let go of port 3000. */
    static DatagramSocket bindPrinterPort() throws InterruptedException {
        // Binding fails while another socket holds the port; the test retries every 50 ms until
        // the 2 s deadline.
        long end = System.currentTimeMillis() + 2000;
        while (true) {
            try {
                DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3000));
                // A 3 s receive timeout makes a missing frame fail the test instead of hanging it.
                socket.setSoTimeout(3000);
                return socket;
            } catch (IOException busy) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("UDP port 3000 on 127.0.0.1 is busy", busy);
                }
                Thread.sleep(50);
            }
        }
    }
}

/*
 * Covers the three ways PrinterNetworkCommand changes a printer's network settings: TCP command
 * frames, UDP frames addressed by MAC, and HTTP GET requests to the printer's web pages. The test
 * also checks that every frame builder returns an empty array, not an exception, when given a bad
 * address, a bad MAC or null. It also decodes the search reply into a key-value map. The HTTP test
 * runs a loopback HttpServer that records each request line and answers with a fixed page. After
 * the server is stopped, one more call is expected to throw IOException.
 */
package com.prideza.sdk2.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PrinterNetworkCommandTest {
    /**
     * The target printer in the dashed text form; MAC_BYTES holds the same address as the raw
     * bytes the UDP frames carry.
     */
    private static final String MAC = "00-11-22-aa-bb-cc";
    private static final byte[] MAC_BYTES = {0x00, 0x11, 0x22, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC};

    @Test
    public void tcpFramesPutTheAddressAfterTheFieldLetterAndRejectInvalidInput() {
        // Each TCP frame ends with the raw address bytes. The MAC builder also accepts the
        // colon-separated, uppercase form.
        assertArrayEquals(tcp('P', new byte[]{10, 0, 0, 5}), PrinterNetworkCommand.setPrinterIPCommand("10.0.0.5"));
        assertArrayEquals(tcp('D', MAC_BYTES), PrinterNetworkCommand.setPrinterMacCommand("00:11:22:AA:BB:CC"));
        assertArrayEquals(tcp('F', new byte[]{10, 0, 0, 1}), PrinterNetworkCommand.setPrinterGatewayCommand("10.0.0.1"));
        assertArrayEquals(tcp('E', new byte[]{(byte) 255, (byte) 255, (byte) 255, 0}),
                PrinterNetworkCommand.setPrinterNetMaskCommand("255.255.255.0"));

        // Every invalid input gives an empty array: an octet of 256, a five-group MAC, a
        // three-part address, and null.
        assertEquals(0, PrinterNetworkCommand.setPrinterIPCommand("10.0.0.256").length);
        assertEquals(0, PrinterNetworkCommand.setPrinterMacCommand("00-11-22-AA-BB").length);
        assertEquals(0, PrinterNetworkCommand.setPrinterGatewayCommand("10.0.0").length);
        assertEquals(0, PrinterNetworkCommand.setPrinterNetMaskCommand(null).length);
    }

    @Test
    public void udpFramesAddressThePrinterByMacAndRejectInvalidInput() {
        // These setting frames share one text prefix after the MAC and differ only in the field
        // letter and the value written as text.
        assertArrayEquals(udp("YJKE02GPRINTERGPI10.0.0.5"), PrinterNetworkCommand.udpSetPrinterIPCommand(MAC, "10.0.0.5"));
        assertArrayEquals(udp("YJKE02GPRINTERGPW10.0.0.1"), PrinterNetworkCommand.udpSetPrinterGatewayCommand(MAC, "10.0.0.1"));
        assertArrayEquals(udp("YJKE02GPRINTERGPS255.255.255.0"),
                PrinterNetworkCommand.udpSetPrinterNetMaskCommand(MAC, "255.255.255.0"));
        assertArrayEquals(udp("YJKE02GPRINTERGPD1"), PrinterNetworkCommand.udpSetPrinterDHCPCommand(MAC, true));
        assertArrayEquals(udp("YJKE02GPRINTERGPD0"), PrinterNetworkCommand.udpSetPrinterDHCPCommand(MAC, false));
        assertArrayEquals(udp("YJKE02GPRINTERGPt30"), PrinterNetworkCommand.udpSetPrinterDHCPTimeoutCommand(MAC, 30));
        assertArrayEquals(udp("YJKE02GPRINTERGPR"), PrinterNetworkCommand.udpResetPrinterCommand(MAC));
        // Reboot uses a different text, and the self-test frame carries no MAC at all, just fixed
        // bytes.
        assertArrayEquals(udp("EJKE02"), PrinterNetworkCommand.udpRebootPrinterCommand(MAC));
        assertArrayEquals(new byte[]{0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02},
                PrinterNetworkCommand.udpPrintSelfTestLabelCommand(MAC));
        assertArrayEquals("B[]G".getBytes(StandardCharsets.US_ASCII), PrinterNetworkCommand.udpSearchPrinterCommand());

        String badMac = "00-11-22-AA-BB-GG";
        // The checks cover a five-part address, a MAC with non-hex digits, an empty mask and a
        // null MAC.
        assertEquals(0, PrinterNetworkCommand.udpSetPrinterIPCommand(MAC, "10.0.0.5.1").length);
        assertEquals(0, PrinterNetworkCommand.udpSetPrinterGatewayCommand(badMac, "10.0.0.1").length);
        assertEquals(0, PrinterNetworkCommand.udpSetPrinterNetMaskCommand(MAC, "").length);
        assertEquals(0, PrinterNetworkCommand.udpSetPrinterDHCPCommand(badMac, true).length);
        assertEquals(0, PrinterNetworkCommand.udpSetPrinterDHCPTimeoutCommand(badMac, 30).length);
        assertEquals(0, PrinterNetworkCommand.udpResetPrinterCommand(badMac).length);
        assertEquals(0, PrinterNetworkCommand.udpRebootPrinterCommand(null).length);
    }

    @Test
    public void searchResponseDecodesKeyValuePairsSplitOnTheFirstColon() {
        Map<String, String> expected = new HashMap<>();
        expected.put("DEVICENAME", "P-58");
        expected.put("MAC", "00:11:22:AA:BB:CC");
        expected.put("IP", "10.0.0.5");
        assertEquals(expected, PrinterNetworkCommand.udpSearchPrinterCommandDecodeResponse(
                "DEVICENAME: P-58 ;MAC:00:11:22:AA:BB:CC;IP:10.0.0.4;IP:10.0.0.5;NOCOLON;EMPTY:;;".getBytes(StandardCharsets.US_ASCII)));
        assertNull(PrinterNetworkCommand.udpSearchPrinterCommandDecodeResponse(new byte[0]));
        assertNull(PrinterNetworkCommand.udpSearchPrinterCommandDecodeResponse(null));
    }

    @Test
    public void httpCallsReachThePrintersWebPagesAndReportAFailedConnection() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, bound to loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] page = "<html>ok</html>".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        String printer = "127.0.0.1:" + server.getAddress().getPort();
        try {
            // With DHCP on, the query includes DHCP_time. With it off, that parameter is left out
            // and the masks change to 255.255.0.0.
            PrinterNetworkCommand.httpSetPrinterNetwork(printer, true, 30, "10.0.0.5", "255.255.255.0", "10.0.0.1");
            PrinterNetworkCommand.httpSetPrinterNetwork(printer, false, 30, "10.0.0.6", "255.255.0.0", "10.0.0.2");
            PrinterNetworkCommand.httpRebootPrinter(printer);
        } finally {
            // Stopped in finally, so the server is gone before the next reboot call, even if a
            // call above throws.
            server.stop(0);
        }
        assertEquals("GET /tcpip_cfg.htm?dhcp_mode=1&DHCP_time=30&IP_1=10&IP_2=0&IP_3=0&IP_4=5"
                + "&MASK_1=255&MASK_2=255&MASK_3=255&MASK_4=0&GW_IP_1=10&GW_IP_2=0&GW_IP_3=0&GW_IP_4=1"
                + "&__use_dhcp=0&save=+Save+", requests.get(0));
        assertEquals("GET /tcpip_cfg.htm?dhcp_mode=0&IP_1=10&IP_2=0&IP_3=0&IP_4=6"
                + "&MASK_1=255&MASK_2=255&MASK_3=0&MASK_4=0&GW_IP_1=10&GW_IP_2=0&GW_IP_3=0&GW_IP_4=2"
                + "&__use_dhcp=0&save=+Save+", requests.get(1));
        assertEquals("GET /reset_srv?reboot=Reboot", requests.get(2));

        try {
            // Nothing listens on that port any more, so the request cannot connect and an
            // IOException is expected.
            PrinterNetworkCommand.httpRebootPrinter(printer);
            fail("a printer that does not answer must give an IOException");
        } catch (IOException expected) {
            // the stand-in is gone
        }
    }

    private static byte[] tcp(char field, byte[] value) {
        // A fixed 6-byte prefix, the field letter, then the raw value bytes.
        return concat(new byte[]{0x1F, 0x1B, 0x1F, (byte) 0x91, 0x00, 0x49, (byte) field}, value);
    }

    /** 'B', '[', the six MAC bytes, ']', then the text. */
    private static byte[] udp(String text) {
        return concat(new byte[]{'B', '['}, MAC_BYTES, new byte[]{']'}, text.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}

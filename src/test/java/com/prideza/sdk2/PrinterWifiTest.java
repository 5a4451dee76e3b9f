/*
 * Drives Printer over TCP to StandInPrinter, covering the connect and disconnect callbacks,
 * request and reply, status, model and instruction-set probes, auto-reconnect and file logging.
 * setUp registers a RecordingListener, and connect() waits for its first event. Replies collects
 * whatever a PrinterResponse is handed. tearDown turns off reconnecting before disconnecting each
 * listed printer, then clears the shared list, listeners and logging, because that state is
 * reached through the Printer class and would otherwise leak between tests. waitFor idles the main
 * looper while it polls, so callbacks posted there are delivered.
 */
package com.prideza.sdk2;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrinterState;
import com.prideza.sdk2.model.WifiPrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PrinterWifiTest {
    // Part of each query the stand-in is told to answer.
    private static final byte[] TSC_STATUS = {0x1b, '!', '?'};
    private static final byte[] ESC_STATUS = {0x10, 0x04, 0x02};
    private static final byte[] CPCL_STATUS = {0x1b, 'h'};

    /**
     * Gives the logging tests files that are removed after each test.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final RecordingListener listener = new RecordingListener();
    /**
     * Callbacks arrive on SDK threads, and the listener's copy-on-write list lets the test read
     * the events while they are appended.
     */
    private final List<String> events = listener.events;
    private StandInPrinter standIn;

    @Before
    public void setUp() throws Exception {
        StandInPrinter.startHost();
        standIn = new StandInPrinter();
        Printer.addConnectionListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Iterates over a copy, since disconnect removes the printer from the connected list.
        // Reconnecting is switched off first so no attempt is left running after the test.
        for (Printer p : new ArrayList<>(Printer.getConnectedPrinters())) {
            p.setAutoReConnect(false, 0);
            p.disconnect();
        }
        Printer.getConnectedPrinters().clear();
        Printer.removeAllConnectionListener();
        // Logging is a class-wide setting and is switched off here so later tests do not write to
        // this test's file.
        Printer.setLogEnable(false, null);
        standIn.close();
    }

    private static WifiPrinterDevice device(String ip, int port) {
        WifiPrinterDevice device = new WifiPrinterDevice();
        device.setIp(ip);
        device.setPort(port);
        return device;
    }

    private Printer connect(int port) throws Exception {
        Printer.connect(device("127.0.0.1", port));
        // Any event ends the wait, including "fail". The listener is new for each test, so the
        // returned printer is null when the connect failed.
        waitFor(() -> !events.isEmpty(), 8000);
        return listener.printer;
    }

    /** Collects what a PrinterResponse is handed, nulls included. */
    private static class Replies<T> implements PrinterResponse<T> {
        /**
         * Synchronized because the SDK hands replies over on its own threads. A null reply still
         * counts as received.
         */
        final List<T> got = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onPrinterResponse(T response) {
            got.add(response);
        }

        T await() throws InterruptedException {
            // Fails with an AssertionError if nothing arrives within 5000 ms, and returns only the
            // first reply.
            waitFor(() -> !got.isEmpty(), 5000);
            return got.get(0);
        }
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void connectsOverWifiAndPrintReachesThePrinter() throws Exception {
        Printer p = connect(standIn.port);
        assertEquals("connected", events.get(0));
        p.print("SIZE 40 mm,30 mm\r\n".getBytes());
        waitFor(() -> standIn.receivedText().equals("SIZE 40 mm,30 mm\r\n"), 3000);
        assertTrue(p.isConnected());
    }

    @Test
    public void connectListsThePrinterAndDisconnectTakesItOff() throws Exception {
        Printer p = connect(standIn.port);
        assertEquals(Collections.singletonList("connected"), events);
        assertEquals(Collections.singletonList(p), Printer.getConnectedPrinters());
        assertTrue(p.isConnected());
        assertTrue(p.isConnected(device("127.0.0.1", standIn.port)));
        assertFalse(p.isConnected(device("127.0.0.1", standIn.port + 1)));
        assertEquals(ConnectType.WIFI, p.getConnectType());

        p.disconnect();
        waitFor(() -> events.size() == 2, 3000);
        assertEquals("disconnect", events.get(1));
        assertTrue(Printer.getConnectedPrinters().isEmpty());
        assertFalse(p.isConnected());
    }

    @Test
    public void printerClosingTheLinkDisconnects() throws Exception {
        connect(standIn.port);
        standIn.dropClient();
        waitFor(() -> events.contains("disconnect"), 3000);
        assertEquals(Arrays.asList("connected", "disconnect"), events);
    }

    @Test
    public void deadPortAndEmptyOrMalformedIpFailToConnect() throws Exception {
        // Binding port 0 and closing the socket at once leaves a local port that nothing listens
        // on.
        int deadPort;
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        // An empty IP, one with three parts and one with a part over 255 must each fail, along
        // with the dead port, for four "fail" events in all.
        for (String ip : new String[]{"", "127.0.0", "127.0.0.256"}) {
            Printer.connect(device(ip, standIn.port));
        }
        Printer.connect(device("127.0.0.1", deadPort));
        waitFor(() -> events.size() == 4, 8000);
        assertEquals(Arrays.asList("fail", "fail", "fail", "fail"), events);
        assertTrue(Printer.getConnectedPrinters().isEmpty());
    }

    @Test
    public void pingMonitorKeepsAHealthyLoopbackLinkUp() throws Exception {
        Printer p = connect(standIn.port);
        // Waits 2.5 s while idling the main looper, so any disconnect that the ping monitor posts
        // in that time would be recorded.
        long until = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > until, 4000);
        assertEquals(Collections.singletonList("connected"), events);
        assertTrue(p.isConnected());
    }

    @Test
    public void printHandsTheReplyToTheCallbackAndNullWhenSilent() throws Exception {
        Printer p = connect(standIn.port);
        standIn.answer("Q1".getBytes(), "R1".getBytes());

        Replies<byte[]> reply = new Replies<>();
        p.print("Q1".getBytes(), reply);
        assertEquals("R1", text(reply.await()));

        Replies<byte[]> silent = new Replies<>();
        long sent = System.currentTimeMillis();
        p.print("nothing answers this".getBytes(), silent);
        assertNull(silent.await());
        // A null reply comes only after at least 450 ms, so the SDK waits for a reply before
        // giving up.
        assertTrue(System.currentTimeMillis() - sent >= 450);
    }

    @Test
    public void readUntilTimeoutGathersPartsAndReadListenerSeesEachChunk() throws Exception {
        Printer p = connect(standIn.port);
        // The three parts go out 50 ms apart, so they reach the SDK as separate reads.
        standIn.answer("Q2".getBytes(), "AB".getBytes(), "CD".getBytes(), "EF".getBytes());
        List<String> chunks = new CopyOnWriteArrayList<>();
        p.setPrinterReadDataListener((printer, data) -> {
            assertSame(p, printer);
            chunks.add(text(data));
        });

        Replies<byte[]> reply = new Replies<>();
        // The true flag, with an 800 ms timeout, must join all three parts into one reply instead
        // of returning after the first.
        p.print("Q2".getBytes(), 800, true, reply);
        assertEquals("ABCDEF", text(reply.await()));
        waitFor(() -> chunks.size() == 3, 2000);
        assertEquals(Arrays.asList("AB", "CD", "EF"), chunks);
        // The short pause gives a second, wrong callback time to arrive before the count is
        // checked.
        Thread.sleep(100);
        assertEquals(1, reply.got.size());
    }

    @Test
    public void printWhileDisconnectedThrowsAndEmptyDataAnswersNull() throws Exception {
        Printer p = connect(standIn.port);
        p.disconnect();
        waitFor(() -> events.contains("disconnect"), 3000);
        // Once disconnected, print with or without a callback throws IOException rather than
        // answering through the callback.
        try {
            p.print("X".getBytes());
            fail("print while disconnected");
        } catch (IOException expected) {
        }
        try {
            p.print("X".getBytes(), new Replies<>());
            fail("print with reply while disconnected");
        } catch (IOException expected) {
        }
        Replies<byte[]> empty = new Replies<>();
        // Empty data on a disconnected printer is answered with null through the callback. It is
        // checked without waiting, so the answer is given before print returns.
        p.print(new byte[0], empty);
        assertEquals(Collections.singletonList(null), empty.got);
    }

    @Test
    public void selfTestPageSendsSelftest() throws Exception {
        Printer p = connect(standIn.port);
        p.printSelfTestPage(Instruction.TSC);
        waitFor(() -> standIn.receivedText().equals("SELFTEST\r\n"), 3000);
    }

    @Test
    public void printerStatusIsParsedPerInstructionSetAndNullWhenSilentOrDisconnected() throws Exception {
        Printer p = connect(standIn.port);
        Replies<PrinterState> silent = new Replies<>();
        // No answer is registered yet, so the TSC status query times out to null. The received
        // bytes show the exact query that was sent.
        p.getPrinterStatus(Instruction.TSC, silent);
        assertNull(silent.await());
        assertEquals("\r\n\u001b!?\r\n", standIn.receivedText());

        // One answer is registered per command set. Each reply byte is read with that set's own
        // bit layout, as the flag assertions below show.
        standIn.answer(TSC_STATUS, new byte[]{0x25});
        standIn.answer(ESC_STATUS, new byte[]{0x64});
        standIn.answer(CPCL_STATUS, new byte[]{0x03});

        Replies<PrinterState> tsc = new Replies<>();
        p.getPrinterStatus(Instruction.TSC, tsc);
        PrinterState state = tsc.await();
        assertTrue(state.isOpenCover() && state.isOutOfPaper() && state.isPrinting());
        assertFalse(state.isJampPaper() || state.isNoCarbon() || state.isPausePrint() || state.isOtherError());
        assertEquals(0x25, state.getStatus());

        Replies<PrinterState> esc = new Replies<>();
        p.getPrinterStatus(Instruction.ESC, esc);
        state = esc.await();
        assertTrue(state.isOpenCover() && state.isOutOfPaper() && state.isOtherError());
        assertFalse(state.isPrinting());

        Replies<PrinterState> cpcl = new Replies<>();
        p.getPrinterStatus(Instruction.CPCL, cpcl);
        state = cpcl.await();
        assertTrue(state.isOutOfPaper() && state.isPrinting());
        assertFalse(state.isOpenCover());

        p.disconnect();
        Replies<PrinterState> disconnected = new Replies<>();
        p.getPrinterStatus(Instruction.TSC, disconnected);
        // Checked without waiting: on a disconnected printer the null is delivered before
        // getPrinterStatus returns.
        assertEquals(Collections.singletonList(null), disconnected.got);
    }

    @Test
    public void printerModelIsThePrintersAnswerAsText() throws Exception {
        Printer p = connect(standIn.port);
        Replies<String> silent = new Replies<>();
        p.getPrinterModel(silent);
        // The longer 6000 ms wait allows for more than one query timing out. Silence yields an
        // empty string, not null.
        waitFor(() -> !silent.got.isEmpty(), 6000);
        assertEquals("", silent.got.get(0));

        // Answers only the TSC query, which getPrinterModel(callback) sends second.
        standIn.answer(InstructionCmd.tscCommand, "TX-200".getBytes());
        Replies<String> tsc = new Replies<>();
        p.getPrinterModel(Instruction.TSC, tsc);
        assertEquals("TX-200", tsc.await());

        Replies<String> any = new Replies<>();
        p.getPrinterModel(any);
        // The variant without an instruction set also reports the model once the TSC query is
        // answered.
        assertEquals("TX-200", any.await());

        p.disconnect();
        Replies<String> disconnected = new Replies<>();
        p.getPrinterModel(disconnected);
        // On a disconnected printer the empty string is delivered before getPrinterModel returns.
        assertEquals(Collections.singletonList(""), disconnected.got);
    }

    @Test
    public void instructionSetIsTheOneWhoseProbeThePrinterAnswers() throws Exception {
        Printer p = connect(standIn.port);
        // Only the TSC status query is answered, so TSC must be the detected set, and it is also
        // stored as the printer's command set.
        standIn.answer(TSC_STATUS, new byte[]{0x00});

        Replies<Instruction> found = new Replies<>();
        p.getPrinterInstruction(found);
        assertEquals(Instruction.TSC, found.await());
        assertEquals(Instruction.TSC, p.getCmdSetType());

        // Straight after: a late reply to an earlier probe must not steal this one's answer.
        p.setCmdSetType(Instruction.UNKNOWN);
        List<Integer> recognized = new CopyOnWriteArrayList<>();
        p.recognizeCmdSet(recognized::add);
        waitFor(() -> !recognized.isEmpty(), 4000);
        // recognizeCmdSet reports 0 when it succeeds and leaves TSC stored as the command set.
        assertEquals(Collections.singletonList(0), recognized);
        assertEquals(Instruction.TSC, p.getCmdSetType());

        p.disconnect();
        p.recognizeCmdSet(recognized::add);
        // On a disconnected printer the callback gets -1 at once, without a wait.
        assertEquals(Arrays.asList(0, -1), recognized);
    }

    /** Sends through the write thread until the condition holds; prints fail while reconnecting. */
    private void printUntil(Printer p, BooleanSupplier condition) throws Exception {
        waitFor(() -> {
            try {
                // A 500 ms timeout with a null callback. The 20 ms sleep spaces out the writes
                // while the link is being restored.
                p.print("X\r\n".getBytes(), 500, null);
                Thread.sleep(20);
            } catch (IOException | InterruptedException notConnected) {
                // the link is down or being restored
            }
            return condition.getAsBoolean();
        }, 8000);
    }

    @Test
    public void autoReconnectRestoresADroppedLinkSilently() throws Exception {
        Printer p = connect(standIn.port);
        // The 3 matches the three failed attempts logged in the give-up test.
        p.setAutoReConnect(true, 3);
        standIn.dropClient();

        // Bytes written to the dropped link never reach the stand-in; these arrive on the new one.
        printUntil(p, () -> standIn.receivedText().contains("X\r\n"));
        assertTrue(p.isConnected());
        assertEquals(Collections.singletonList(p), Printer.getConnectedPrinters());
        // Pauses and idles the main looper to flush late callbacks, then requires that the
        // reconnect raised no new "connected" event.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("connected"), events);
    }

    @Test
    public void autoReconnectGivesUpWithADisconnectWhenThePrinterIsGone() throws Exception {
        File log = tmp.newFile("reconnect.log");
        Printer p = connect(standIn.port);
        p.setAutoReConnect(true, 3);
        standIn.close();
        // Logging starts only after the first connect, so the log holds just the reconnect
        // attempts.
        Printer.setLogEnable(true, log);

        printUntil(p, () -> events.contains("disconnect"));
        assertEquals(Arrays.asList("connected", "disconnect"), events);
        assertFalse(p.isConnected());
        assertTrue(Printer.getConnectedPrinters().isEmpty());
        // Each failed attempt is logged once by PrinterConnection.onConnectFail.
        String records = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // With limit -1, the number of pieces minus one is the number of occurrences: one per
        // attempt, three in all.
        assertEquals(3, records.split("Printer connect fail", -1).length - 1);
    }

    @Test
    public void logFileGetsTheRecordsOnlyWhileEnabled() throws Exception {
        File on = tmp.newFile("on.log");
        File off = new File(tmp.getRoot(), "off.log");
        Printer.setLogEnable(true, on);
        Printer p = connect(standIn.port);
        String log = new String(Files.readAllBytes(on.toPath()), StandardCharsets.UTF_8);
        // The connect is logged with the address and port, and it is already in the file when the
        // connected callback arrives.
        assertTrue(log, log.contains("connectByTcp 127.0.0.1:" + standIn.port));

        // Disabling the log must ignore the file it is given: the first file stops growing and the
        // second is never created.
        Printer.setLogEnable(false, off);
        long size = on.length();
        p.disconnect();
        waitFor(() -> events.contains("disconnect"), 3000);
        assertEquals(size, on.length());
        assertFalse(off.exists());
    }
}

package com.prideza.sdk2;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * USB accessory printers through Robolectric's UsbManager shadow, whose openAccessory opens the
 * file usb-accessory/usb-accessory-file in Robolectric's temp directory for reading and writing.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryTest {
    /**
     * Records connection events in order and keeps the printer handed to it on connect; events
     * aliases its list so the assertions can read it directly.
     */
    private final RecordingListener listener = new RecordingListener();
    private final List<String> events = listener.events;
    /**
     * A thread-safe list, because the print callback fills it while the test thread polls it with
     * waitFor.
     */
    private final List<byte[]> responses = new CopyOnWriteArrayList<>();
    private ShadowUsbManager usb;
    private final UsbAccessory accessory =
            new UsbAccessory("WCH", "WCHUARTDemo", "serial bridge", "1.0", "http://wch.cn", "0001");

    @Before
    public void setUp() {
        StandInPrinter.startHost();
        Printer.addConnectionListener(listener);
        usb = shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    @After
    public void tearDown() {
        // Stays null when no connect succeeded, as in the search and permission-request tests.
        if (listener.printer != null) {
            listener.printer.disconnect();
        }
        Printer.removeAllConnectionListener();
    }

    /**
     * Collects the model of each found accessory, then "completed". The list is returned as soon
     * as searchPrinters returns, so the assertions only pass if this connect type calls back
     * before the search returns.
     */
    private List<String> search() {
        List<String> found = new CopyOnWriteArrayList<>();
        new PrinterFinder().searchPrinters(ConnectType.USB_ACCESSORY, new PrinterFinder.SimpleSearchPrinterResultListener() {
            @Override
            public void onSearchUsbPrinter(UsbAccessoryPrinterDevice device) {
                found.add(device.getUsbAccessory().getModel());
            }

            @Override
            public void onSearchCompleted() {
                found.add("completed");
            }
        });
        return found;
    }

    @Test
    public void searchOffersTheAttachedAccessoryAndCompletesWithNone() {
        // With nothing attached, the completion callback is the only one that fires.
        assertEquals("[completed]", search().toString());
        usb.setAttachedUsbAccessory(accessory);
        assertEquals("[WCHUARTDemo, completed]", search().toString());
    }

    @Test
    public void connectWithoutPermissionAsksThroughAnIntentForThisAppOnly() throws Exception {
        usb.setAttachedUsbAccessory(accessory);
        Printer.connect(new UsbAccessoryPrinterDevice(accessory));
        Context app = RuntimeEnvironment.getApplication();
        // The PendingIntent lookup matches on this action and package. FLAG_NO_CREATE makes
        // getBroadcast return null unless a matching PendingIntent already exists, so polling it
        // shows that connect issued a permission request.
        Intent ask = new Intent("com.android.example.USB_PERMISSION").setPackage(app.getPackageName());
        waitFor(() -> PendingIntent.getBroadcast(app, 0, ask,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE) != null, 3000);
    }

    @Test
    public void connectSendsTheSerialConfigAndBytesFlowBothWays() throws Exception {
        // This is the file the shadow's openAccessory opens. Writing it empty first means its
        // first five bytes are the serial setup sent on connect.
        File line = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory")
                .resolve("usb-accessory-file").toFile();
        Files.write(line.toPath(), new byte[0]);
        usb.setAttachedUsbAccessory(accessory);
        // With permission already granted, connect opens the accessory directly and sends no
        // request broadcast.
        usb.grantPermission(accessory);

        Printer.connect(new UsbAccessoryPrinterDevice(accessory));
        waitFor(() -> !events.isEmpty(), 3000);
        assertEquals("connected", events.get(0));
        // 115200 baud, 8 data bits, 1 stop bit, no parity, no flow control
        assertArrayEquals(new byte[]{'0', 0x09, 0x03, 0x00, 0x00},
                Arrays.copyOf(Files.readAllBytes(line.toPath()), 5));

        listener.printer.print("~!T".getBytes(), responses::add);
        // The file holds the 5 setup bytes plus the 3 payload bytes, so the print has landed once
        // its length reaches 8.
        waitFor(() -> line.length() == 8, 3000);
        assertEquals("~!T", new String(Files.readAllBytes(line.toPath()), 5, 3));
        // Opened in append mode so the bytes the SDK wrote stay in place; the 7 appended bytes act
        // as the accessory's answer and reach the print callback.
        try (FileOutputStream accessoryOut = new FileOutputStream(line, true)) {
            accessoryOut.write("XP-420B".getBytes());
        }
        waitFor(() -> !responses.isEmpty(), 3000);
        assertEquals("XP-420B", new String(responses.get(0)));
    }
}

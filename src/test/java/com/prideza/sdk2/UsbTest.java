/*
 * Tests USB host-mode printers through Robolectric's UsbManager shadow and a custom
 * UsbDeviceConnection shadow. The tests cover search filtering by vendor and product id, a connect
 * that waits for a permission answer, printing over the bulk OUT endpoint, dropping the connection
 * on detach, and a denied permission. The custom shadow makes IN transfers time out silently. It
 * also publishes the last claimed connection in a static field, which the test reads back to see
 * the bytes sent. Permission answers are faked by broadcasting to this package under the same
 * action the SDK uses. setUp clears the static field so a test never reads an earlier test's
 * connection.
 */
package com.prideza.sdk2;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.prideza.sdk2.model.UsbPrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.DataInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** USB printers through Robolectric's UsbManager and UsbDeviceConnection shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTest.ShadowPrinterPort.class)
public class UsbTest {
    /**
     * The action the permission answer is broadcast under. Connect only learns of the answer if it
     * listens for this same action.
     */
    private static final String PERMISSION = "com.android.example.USB_PERMISSION";

    private final RecordingListener listener = new RecordingListener();
    private final List<String> events = listener.events;
    private Context app;
    private ShadowUsbManager usb;

    /**
     * Robolectric's connection writes every bulk transfer to its outgoing stream, IN ones too; this
     * one keeps the printer silent on IN (the transfer times out) and remembers the last connection
     * opened.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPrinterPort extends ShadowUsbDeviceConnection {
        /**
         * volatile, so a value written by whichever thread claims the interface is seen by the
         * test thread that reads it.
         */
        static volatile ShadowPrinterPort opened;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            // Claiming the interface counts as the moment a connection opens; a later claim
            // replaces an earlier one.
            opened = this;
            return super.claimInterface(intf, force);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Waits out the whole timeout and returns -1, as a printer that never answers would.
            // Without this, the superclass would also copy IN buffers into the outgoing stream and
            // mix them into the bytes the test checks.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException ignored) {
                }
                return -1;
            }
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
    }

    @Before
    public void setUp() {
        StandInPrinter.startHost();
        Printer.addConnectionListener(listener);
        app = RuntimeEnvironment.getApplication();
        usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        // The field is static and outlives a test, so it is reset here.
        ShadowPrinterPort.opened = null;
    }

    @After
    public void tearDown() {
        if (listener.printer != null) {
            listener.printer.disconnect();
        }
        Printer.removeAllConnectionListener();
    }

    /** A device with one printer-class interface holding a bulk OUT and a bulk IN endpoint. */
    private static UsbDevice printerDevice(String name, int vendorId, int productId) {
        // A single printer-class interface. Endpoint address 0x81 has the USB direction bit set,
        // so getDirection reports it as IN, while 0x01 is OUT.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        // The name, vendor id and product id vary per call; everything else about the device is
        // fixed.
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", "Label printer", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private void answerPermission(UsbDevice device, boolean granted) {
        // Scoped to this package, like the SDK's own permission request, and carries the device
        // and the grant flag the receiver reads.
        app.sendBroadcast(new Intent(PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void searchOffersOnlyDevicesThatPassThePidVidCheck() {
        // The two devices differ only in vendor id, and the search is expected to drop the 0x1234
        // one.
        usb.addOrUpdateUsbDevice(printerDevice("/dev/bus/usb/001/002", 0x6868, 0x0200), false);
        usb.addOrUpdateUsbDevice(printerDevice("/dev/bus/usb/001/003", 0x1234, 0x0200), false);
        List<String> found = new CopyOnWriteArrayList<>();
        new PrinterFinder().searchPrinters(ConnectType.USB_DEVICE, new PrinterFinder.SimpleSearchPrinterResultListener() {
            @Override
            public void onSearchUsbPrinter(UsbPrinterDevice device) {
                found.add(device.getUsbDevice().getDeviceName());
            }

            @Override
            public void onSearchCompleted() {
                found.add("completed");
            }
        });
        assertEquals("[/dev/bus/usb/001/002, completed]", found.toString());
    }

    @Test
    public void connectAsksPermissionThenPrintsThroughBulkOutAndDropsOnDetach() throws Exception {
        UsbDevice device = printerDevice("/dev/bus/usb/001/002", 0x6868, 0x0200);
        usb.addOrUpdateUsbDevice(device, false);
        Printer.connect(new UsbPrinterDevice(device));
        // With no permission granted, connect waits for the answer and reports nothing yet.
        assertTrue(events.isEmpty());

        // The user allows access.
        usb.addOrUpdateUsbDevice(device, true);
        answerPermission(device, true);
        waitFor(() -> !events.isEmpty(), 3000);
        assertEquals("connected", events.get(0));

        listener.printer.print("SIZE 40 mm".getBytes());
        byte[] sent = new byte[10];
        // readFully blocks until all 10 bytes have reached the outgoing stream, so this step needs
        // no waitFor.
        new DataInputStream(ShadowPrinterPort.opened.getOutgoingDataStream()).readFully(sent);
        assertEquals("SIZE 40 mm", new String(sent));

        // The detach broadcast carries the same device, and it leads to a "disconnect" event and a
        // printer that is no longer connected.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        waitFor(() -> events.contains("disconnect"), 3000);
        assertFalse(listener.printer.isConnected());
    }

    @Test
    public void deniedPermissionFailsTheConnect() throws Exception {
        UsbDevice device = printerDevice("/dev/bus/usb/001/002", 0x6868, 0x0200);
        usb.addOrUpdateUsbDevice(device, false);
        Printer.connect(new UsbPrinterDevice(device));
        answerPermission(device, false);
        waitFor(() -> !events.isEmpty(), 3000);
        // Exactly one event: a denial yields "fail" and nothing else.
        assertEquals("[fail]", events.toString());
    }
}

/*
 * Drives Printer over Robolectric's Bluetooth shadows. A classic device gets an RFCOMM socket
 * whose piped streams let the test read what the SDK sends and feed replies back. An LE-only
 * device gets a GATT client that the test connects, writes through and notifies by hand. Each test
 * registers a RecordingListener, enables the shadow adapter and uses one fixed remote device.
 * tearDown disconnects whatever printer the listener saw and drops all listeners, so no connection
 * leaks into the next test. Results land in copy-on-write lists because SDK callbacks fill them
 * while the test polls with waitFor.
 */
package com.prideza.sdk2;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.prideza.sdk2.model.BluetoothPrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Bluetooth printers through Robolectric's Bluetooth shadows (the SPP socket and the GATT client). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private final RecordingListener listener = new RecordingListener();
    /**
     * The same list the listener appends connection events to.
     */
    private final List<String> events = listener.events;
    private final List<byte[]> responses = new CopyOnWriteArrayList<>();
    private BluetoothDevice device;

    @Before
    public void setUp() {
        StandInPrinter.startHost();
        Printer.addConnectionListener(listener);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
    }

    @After
    public void tearDown() {
        // Null when no connected event arrived, as in the failing-connect test.
        if (listener.printer != null) {
            listener.printer.disconnect();
        }
        Printer.removeAllConnectionListener();
    }

    /** The stand-in device hands every RFCOMM connect this one socket. */
    private ShadowBluetoothSocket sppSocket() throws Exception {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID);
        // The shadow exposes the piped streams the SDK's socket will use once Printer.connect
        // runs.
        return shadowOf(socket);
    }

    /** Polls, since a piped stream's reader otherwise notices unflushed bytes only once a second. */
    private static byte[] read(PipedInputStream in, int n) throws Exception {
        // The supplier cannot throw a checked exception, so an IOException becomes an
        // AssertionError.
        waitFor(() -> {
            try {
                return in.available() >= n;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }, 3000);
        byte[] data = new byte[n];
        // readFully takes exactly n bytes, so leftover bytes stay queued for the next read.
        new DataInputStream(in).readFully(data);
        return data;
    }

    @Test
    public void classicLinkPrintsReadsAndDropsOnAclDisconnect() throws Exception {
        ShadowBluetoothSocket socket = sppSocket();
        // Bytes the SDK writes to the socket come out of this pipe.
        PipedInputStream printerIn = socket.getOutputStreamSink();
        // No device type is set here, unlike the LE test, and -50 is the RSSI carried with the
        // device.
        Printer.connect(new BluetoothPrinterDevice(device, -50));
        waitFor(() -> !events.isEmpty(), 5000);
        assertEquals("connected", events.get(0));

        listener.printer.print("SIZE 40 mm".getBytes());
        // "SIZE 40 mm" is exactly 10 bytes.
        assertEquals("SIZE 40 mm", new String(read(printerIn, 10)));

        // This overload hands the printer's reply to the callback, collected in responses.
        listener.printer.print("~!T".getBytes(), responses::add);
        assertEquals("~!T", new String(read(printerIn, 3)));
        socket.getInputStreamFeeder().write("XP-420B".getBytes());
        // The flush makes the SDK's reader see the bytes at once instead of on the pipe's own
        // schedule.
        socket.getInputStreamFeeder().flush();
        waitFor(() -> !responses.isEmpty(), 3000);
        assertEquals("XP-420B", new String(responses.get(0)));

        // An ACL-disconnected broadcast naming this device must produce a "disconnect" event and a
        // closed link.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        waitFor(() -> events.contains("disconnect"), 3000);
        assertFalse(listener.printer.isConnected());
    }

    @Test
    public void failedSocketConnectReportsConnectFail() throws Exception {
        // A socket the device has already closed: its connect() throws.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID);
        // Closed before Printer.connect runs, so the SDK's connect on this socket throws.
        socket.close();
        Printer.connect(new BluetoothPrinterDevice(device, -50));
        waitFor(() -> !events.isEmpty(), 5000);
        // Exactly one event, "fail", with no "connected" before it.
        assertEquals("[fail]", events.toString());
    }

    @Test
    public void leOnlyDeviceConnectsOverGattWritesAndGetsNotifications() throws Exception {
        // Marking the device LE-only makes Printer connect over GATT instead of a socket.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        List<Integer> chunks = new CopyOnWriteArrayList<>();
        // setValue is overridden to record the length of each value written, which is how the
        // chunk sizes are observed.
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                chunks.add(value.length);
                return super.setValue(value);
            }
        };
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString("49535343-1e4D-4bd9-ba61-23c647249616"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);

        Printer.connect(new BluetoothPrinterDevice(device, -70));
        // The GATT client exists only once the SDK has called connectGatt, so the test polls for
        // it.
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 5000);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The service is registered on the shadow before the connection is reported.
        shadowGatt.addDiscoverableService(service);
        shadowGatt.notifyConnection(device.getAddress());
        waitFor(() -> !events.isEmpty(), 3000);
        assertEquals("connected", events.get(0));

        listener.printer.print("CLS\r\n".getBytes());
        // Checked straight after print returns, with no polling.
        assertArrayEquals("CLS\r\n".getBytes(), shadowGatt.getLatestWrittenBytes());

        listener.printer.print("~!T".getBytes(), responses::add);
        waitFor(() -> "~!T".equals(new String(shadowGatt.getLatestWrittenBytes())), 3000);
        notify.setValue("XP-420B".getBytes());
        // The test invokes the SDK's GATT callback directly, as a notification from the printer
        // would arrive.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify, "XP-420B".getBytes());
        waitFor(() -> !responses.isEmpty(), 3000);
        assertEquals("XP-420B", new String(responses.get(0)));

        // A BLE write holds at most 20 bytes.
        chunks.clear();
        listener.printer.print(new byte[46]);
        // 46 bytes split as 20 + 20 + 6.
        assertEquals(Arrays.asList(20, 20, 6), chunks);

        // Two disconnects off the main thread post two GATT releases before either runs.
        java.lang.reflect.Field field = Printer.class.getDeclaredField("connection");
        field.setAccessible(true);
        PrinterConnection link = (PrinterConnection) field.get(listener.printer);
        Thread writer = new Thread(() -> {
            link.disconnect();
            link.disconnect();
        });
        writer.start();
        // Joining first guarantees both disconnects are posted before idle runs the main looper's
        // queue.
        writer.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(link.isConnected());
    }
}

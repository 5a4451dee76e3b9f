/*
 * Exercises PrinterFinder's Bluetooth search against Robolectric's adapter by sending discovery
 * broadcasts and idling the main looper so the finder's receivers run. The Bluetooth listener
 * records each device as "address@rssi" and each completion as "completed". The cases cover plain
 * discovery and a start broadcast that arrives early. They also cover the adapter being off with
 * the enable request declined or granted, stopping the search twice, and the all-types search that
 * must wait for both Wi-Fi and Bluetooth before completing once.
 */
package com.prideza.sdk2;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.prideza.sdk2.model.BluetoothPrinterDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Printer searches; Robolectric's Bluetooth adapter stands in for the radio. */
@RunWith(RobolectricTestRunner.class)
public class PrinterFinderTest {
    private final List<String> found = new CopyOnWriteArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;

    private final PrinterFinder.SearchPrinterResultListener bluetoothListener =
            new PrinterFinder.SimpleSearchPrinterResultListener() {
                @Override
                public void onSearchBluetoothPrinter(BluetoothPrinterDevice device) {
                    found.add(device.getBluetoothDevice().getAddress() + "@" + device.getRssi());
                }

                @Override
                public void onSearchCompleted() {
                    found.add("completed");
                }
            };

    @Before
    public void setUp() {
        StandInPrinter.startHost();
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** What the Bluetooth stack broadcasts while it discovers one device. */
    private void discover(String address, short rssi) {
        // Broadcasts are only queued; idling the main looper delivers them in order: started,
        // found, finished.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address))
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothSearchReportsFoundDevicesAndCompletesWhenDiscoveryFinishes() {
        shadowOf(adapter).setEnabled(true);
        new PrinterFinder().searchPrinters(ConnectType.BLUETOOTH, bluetoothListener);
        // searchPrinters starts discovery before returning when the adapter is on.
        assertTrue(adapter.isDiscovering());
        discover("00:11:22:33:44:55", (short) -42);
        assertEquals("[00:11:22:33:44:55@-42, completed]", found.toString());
    }

    /** Broadcasts the start of discovery at once, as the Bluetooth stack may. */
    @Implements(BluetoothAdapter.class)
    public static class StartBroadcastingAdapter extends ShadowBluetoothAdapter {
        /**
         * The started broadcast is sent before the real startDiscovery, so it can reach the finder
         * before its own call returns.
         */
        @Implementation
        protected boolean startDiscovery() {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            return super.startDiscovery();
        }
    }

    @Test
    @Config(shadows = StartBroadcastingAdapter.class)
    public void bluetoothSearchCompletesWhenDiscoveryStartsAtOnce() {
        shadowOf(adapter).setEnabled(true);
        new PrinterFinder().searchPrinters(ConnectType.BLUETOOTH, bluetoothListener);
        // Only a finished broadcast follows, so the search completes with no devices.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[completed]", found.toString());
    }

    @Test
    public void bluetoothOffAndEnableDeclinedCompletesTheSearch() {
        shadowOf(adapter).setEnabled(false);
        new PrinterFinder().searchPrinters(ConnectType.BLUETOOTH, bluetoothListener);
        // The user declines: Bluetooth stays off and no state change is broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals("[completed]", found.toString());
        // After completion no receiver for adapter state changes may remain registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void bluetoothOffAsksToEnableScansOnceOnAndStopEndsTheSearch() {
        shadowOf(adapter).setEnabled(false);
        PrinterFinder finder = new PrinterFinder();
        finder.searchPrinters(ConnectType.BLUETOOTH, bluetoothListener);
        // With the adapter off the finder asks to enable it and does not discover yet.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(adapter.isDiscovering());

        // The user switches Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        // The state-on broadcast makes the finder start discovery once the looper is idled.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55"))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        shadowOf(Looper.getMainLooper()).idle();
        // No completion yet, since no finished broadcast has arrived.
        assertEquals("[00:11:22:33:44:55@-60]", found.toString());

        // A second stop must be harmless. After stopping, a later discovery's device and finish
        // are not reported.
        finder.stopSearchDevice();
        finder.stopSearchDevice();
        assertFalse(adapter.isDiscovering());
        discover("66:77:88:99:AA:BB", (short) -50);
        assertEquals("[00:11:22:33:44:55@-60]", found.toString());
    }

    @Test
    public void searchAllCompletesOnceOnTheMainLooperAfterEverySearchFinished() throws Exception {
        shadowOf(adapter).setEnabled(true);
        List<Boolean> completions = new CopyOnWriteArrayList<>();
        // The no-type overload searches both Wi-Fi and Bluetooth and completes only once.
        new PrinterFinder().searchPrinters(new PrinterFinder.SimpleSearchPrinterResultListener() {
            @Override
            public void onSearchCompleted() {
                completions.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        // A registered finished receiver shows that Bluetooth discovery has begun.
        waitFor(() -> shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)), 3000);
        // The Wi-Fi search listens for about 1.1 s; Bluetooth discovery is still running.
        long wifiDone = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > wifiDone, 3000);
        assertTrue(completions.isEmpty());

        // Finishing Bluetooth discovery is what lets the combined search complete, on the main
        // looper.
        discover("00:11:22:33:44:55", (short) -42);
        waitFor(() -> !completions.isEmpty(), 3000);
        long settle = System.currentTimeMillis() + 200;
        // The extra 200 ms would catch a second, duplicate completion.
        waitFor(() -> System.currentTimeMillis() > settle, 1000);
        assertEquals("[true]", completions.toString());
    }
}

package com.prideza.sdk2.ui;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prideza.sdk2.AddDeviceDialog;
import com.prideza.sdk2.LoadingDialog;
import com.prideza.sdk2.Printer;
import com.prideza.sdk2.R;
import com.prideza.sdk2.StandInPrinter;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;
import com.prideza.sdk2.util.PermissionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectActivityTest {
    /**
     * The three permissions open() grants or denies together; a refused screen must request
     * exactly this array, in this order.
     */
    private static final String[] PERMS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Its shadow holds the granted permissions and the registered broadcast receivers that several
     * tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and kept so tearDown can destroy the activity even when a test fails part way.
     */
    private ActivityController<PrinterConnectActivity> controller;
    private PrinterConnectActivity activity;

    @Before
    public void setUp() {
        StandInPrinter.startHost();
    }

    @After
    public void tearDown() {
        // Null when a test never calls open(), as in requestPermissionAsksForWhatItListsOnce.
        if (controller != null) {
            controller.destroy();
        }
        // A copy is iterated so the loop does not depend on whether disconnect changes the list it
        // came from.
        for (Printer p : new ArrayList<>(Printer.getConnectedPrinters())) {
            p.disconnect();
        }
        Printer.removeAllConnectionListener();
    }

    /**
     * Permissions are set before setup() because the screen checks them while it is created and
     * resumed.
     */
    private PrinterConnectActivity open(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(PERMS);
        } else {
            shadowOf(app).denyPermissions(PERMS);
        }
        controller = Robolectric.buildActivity(PrinterConnectActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private String searchText() {
        return activity.searchText.getText().toString();
    }

    /**
     * Only this pairing counts as searching; any other pairing of the two views is treated as
     * idle.
     */
    private boolean searching() {
        return activity.progressBar.getVisibility() == View.VISIBLE
                && activity.searchImage.getVisibility() == View.GONE;
    }

    /**
     * Builds each row through the adapter with no view to reuse and reads its R.id.text, giving
     * strings such as "Wi-Fi:Office".
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            View row = activity.adapter.getView(i, null, activity.listView);
            rows.add(((TextView) row.findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    /** The header's buttons: Back, the search area, Add. */
    private View header(int index) {
        // Climbs two levels from searchText, so it relies on searchText sitting directly inside
        // the search area, which sits inside the header row.
        return ((ViewGroup) ((View) activity.searchText.getParent()).getParent()).getChildAt(index);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void openingChecksPermissionsThenSearchesOrGoesIdle() throws Exception {
        // Bluetooth has to be on for the search to start discovery.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        open(true);
        // With everything granted, no request is made and the search starts at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(searching());
        assertEquals("Searching…", searchText());
        // Discovery starts in the background, so the test polls the adapter until it reports
        // discovering.
        waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering(), 3000);
        controller.destroy();

        // The first activity has been destroyed, so this open builds a fresh screen with all three
        // permissions refused.
        open(false);
        assertArrayEquals(PERMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Android answers the request: the first permission is refused.
        activity.onRequestPermissionsResult(100, PERMS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        // The answer goes straight to the callback with request code 100; one refused entry out of
        // three is enough for the toast and the idle Search label.
        assertEquals("Permission not granted", toast());
        assertFalse(searching());
        assertEquals("Search", searchText());
    }

    @Test
    public void belowAndroid12LocationOffShowsThePrompt() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The screen reads the version as Android 11 would report it; the runtime stays on 35.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            open(false);
        } finally {
            // Restored in finally so later tests see the real version even if open() throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // With both location providers off, the location prompt is shown and no permission request
        // is made.
        assertEquals("请打开定位功能", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void foundPrintersAreListedFilteredAndSearchToggles() throws Exception {
        // Not granted, so no search adds what this computer has.
        open(false);
        WifiPrinterDevice wifi = new WifiPrinterDevice();
        wifi.setIp("127.0.0.1");
        wifi.setName("Office");
        // Results go straight to the search callbacks; rows keep the order in which they arrived,
        // each as type and name, and a serial port shows its path.
        activity.onSearchNetworkPrinter(wifi);
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer-01");
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        activity.onSearchBluetoothPrinter(new BluetoothPrinterDevice(printer, -40));
        activity.onSearchBluetoothPrinter(new BluetoothPrinterDevice(headset, -40));
        activity.onSearchSerialPortPrinter(new SerialPortPrinterDevice("/dev/ttyS1", 9600));
        assertEquals(List.of("Wi-Fi:Office", "Bluetooth:Printer-01", "Bluetooth:Headset",
                "Serial port:/dev/ttyS1"), rows());

        // With the filter on, only the Bluetooth row named Printer-01 remains; the Wi-Fi, serial
        // and Headset rows are hidden.
        activity.filterSwitch.setChecked(true);
        assertEquals(List.of("Bluetooth:Printer-01"), rows());
        activity.filterSwitch.setChecked(false);

        // Ending the search shows a toast and returns the header to idle.
        activity.onSearchCompleted();
        assertEquals("Search completed", toast());
        assertFalse(searching());
        assertEquals("Search", searchText());

        // Granted and enabled only now, so the click on the search area starts a real search.
        shadowOf(app).grantPermissions(PERMS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        header(1).performClick();
        assertTrue(searching());
        assertEquals("Searching…", searchText());
        // A new search empties the list.
        assertEquals(List.of(), rows());
        waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering(), 3000);
        // A second click while searching stops the search.
        header(1).performClick();
        assertFalse(searching());
        assertEquals("Search", searchText());
    }

    @Test
    public void addButtonValidatesAndSavesTheAddress() {
        open(false);
        header(2).performClick();
        AddDeviceDialog dialog = (AddDeviceDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("192.168.123.100", dialog.ipEditText.getText().toString());
        assertEquals("9100", dialog.portEditText.getText().toString());
        View ok = dialog.findViewById(R.id.btn_ok);
        // Empty input, three octets and an octet above 255 each give the same toast. The toast is
        // reset first so only this click's toast is read, and the IP is the assertion message.
        for (String ip : new String[]{"", "192.168.1", "256.1.1.1"}) {
            ShadowToast.reset();
            dialog.ipEditText.setText(ip);
            ok.performClick();
            assertEquals(ip, "Invalid IP address", toast());
        }
        dialog.ipEditText.setText("127.0.0.1");
        // Both values lie just outside 1 to 65535; the dialog stays open after each.
        for (String port : new String[]{"0", "65536"}) {
            ShadowToast.reset();
            dialog.portEditText.setText(port);
            ok.performClick();
            assertEquals("Invalid port: enter 1 to 65535", toast());
        }
        assertTrue(dialog.isShowing());
        // 65535 is the upper bound and is accepted; the dialog closes and the address becomes a
        // Wi-Fi row.
        dialog.portEditText.setText("65535");
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("Wi-Fi:127.0.0.1:65535"), rows());

        // Reopening shows the last saved address in place of the defaults.
        header(2).performClick();
        dialog = (AddDeviceDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("127.0.0.1", dialog.ipEditText.getText().toString());
        assertEquals("65535", dialog.portEditText.getText().toString());
    }

    @Test
    public void tappingAPrinterConnectsOrSaysItFailed() throws Exception {
        open(false);
        // A serial port that does not exist: the connection fails.
        activity.onSearchSerialPortPrinter(new SerialPortPrinterDevice("target/no-such-tty", 9600));
        // Tapping position 0 shows the loading dialog while the connection is tried.
        activity.listView.performItemClick(null, 0, 0);
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connecting…", ((TextView) loading.findViewById(R.id.text)).getText().toString());
        // The failure arrives in the background as a toast; the loading dialog is closed and the
        // screen stays open.
        waitFor(() -> "Connection failed".equals(toast()), 3000);
        assertFalse(loading.isShowing());
        assertFalse(activity.isFinishing());

        try (StandInPrinter standIn = new StandInPrinter()) {
            activity.addWifiPrinter("127.0.0.1", standIn.port);
            // The new Wi-Fi entry is row 1, after the failed serial row; a successful connection
            // finishes the screen.
            activity.listView.performItemClick(null, 1, 1);
            waitFor(activity::isFinishing, 8000);
        }
    }

    @Test
    public void backStopsTheSearchAndCloses() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        open(true);
        // A discovery-finished receiver being registered shows that the search is running.
        waitFor(() -> !shadowOf(app).getReceiversForIntent(
                new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)).isEmpty(), 3000);
        // Back unregisters that receiver and finishes the screen.
        header(0).performClick();
        assertTrue(shadowOf(app).getReceiversForIntent(
                new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)).isEmpty());
        assertTrue(activity.isFinishing());
    }

    /** Keeps the permission results Android hands back. */
    public static class RecordingActivity extends Activity {
        /**
         * Each permission result adds the array it names.
         */
        final List<String[]> results = new ArrayList<>();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            results.add(permissions);
        }
    }

    @Test
    public void requestPermissionAsksForWhatItListsOnce() {
        // A plain activity, so no screen logic of its own asks for permissions.
        RecordingActivity a = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        PermissionUtils.requestPermission(a, 7);
        // The request asks for location and storage writing, in that order, under the caller's
        // request code.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
        // A second request while one is open comes back at once as cancelled.
        assertEquals(0, a.results.size());
    }
}

package com.prideza.sdk2.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prideza.sdk2.AddDeviceDialog;
import com.prideza.sdk2.ConnectView;
import com.prideza.sdk2.ConnectingDialog;
import com.prideza.sdk2.DeviceListAdapter;
import com.prideza.sdk2.PrinterFinder;
import com.prideza.sdk2.PrinterSearcher;
import com.prideza.sdk2.R;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.DeviceFilter;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

/**
 * Screen for searching and connecting printers
 * <p>
 */
public class PrinterConnectActivity extends Activity implements AdapterView.OnItemClickListener, ConnectView, PrinterFinder.SearchPrinterResultListener {

    public ListView deviceList;
    public ProgressBar searchProgress;
    public ImageView searchIcon;
    public TextView searchText;

    public DeviceListAdapter deviceAdapter;
    public ConnectingDialog connectingDialog;
    public PrinterSearcher printerSearcher;

    public PrinterConnectActivity() {
        new DeviceFilter();
    }

    /**
     * The views, adapter and searcher must be set up before checkPermissions, because it may start
     * the search at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.psdk_activity_printer_connect);
        deviceList = findViewById(R.id.list_view);
        searchProgress = findViewById(R.id.progress_search);
        searchIcon = findViewById(R.id.img_search);
        searchText = findViewById(R.id.text_search);

        deviceAdapter = new DeviceListAdapter();
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(this);
        connectingDialog = new ConnectingDialog(this, getString(R.string.connecting));
        printerSearcher = new PrinterSearcher(this, this);

        checkPermissions();
    }

    /**
     * The search starts only when the first result is granted. An empty result, as from a
     * cancelled request, counts as denied and puts the search button back to idle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            printerSearcher.startSearch(this);
        } else {
            Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
            searchProgress.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
            searchText.setText(R.string.search);
        }
    }

    /**
     * Progress bar visibility is the only running flag. Tapping while it shows stops the search;
     * otherwise the list is cleared and the search restarts through the permission check.
     */
    public void clickSearch(View view) {
        if (searchProgress.getVisibility() == View.VISIBLE) {
            searchProgress.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
            searchText.setText(R.string.search);
            printerSearcher.stopSearch();
        } else {
            searchProgress.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.GONE);
            searchText.setText(R.string.searching);
            deviceAdapter.getDevices().clear();
            deviceAdapter.notifyDataSetChanged();
            checkPermissions();
        }
    }

    /**
     * Prefills the last address saved by addWifiPrinter, or these defaults when nothing has been
     * saved yet.
     */
    public void clickAdd(View view) {
        SharedPreferences preferences = getSharedPreferences("printersdk", MODE_PRIVATE);
        String ip = preferences.getString("wifi_device_ip", "192.168.123.100");
        int port = preferences.getInt("wifi_device_port", 9100);
        AddDeviceDialog dialog = new AddDeviceDialog(PrinterConnectActivity.this, ip, port).setListener(new AddDeviceDialog.OnDeviceAddListener() {
            @Override
            public void onDeviceAdded(String ip, int port) {
                addWifiPrinter(ip, port);
            }
        });
        dialog.show();
    }

    public void clickBack(View view) {
        printerSearcher.stopSearch();
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        printerSearcher.connect(deviceAdapter.getDevice(position));
    }

    /**
     * Dismisses the dialog so it does not outlive the window, then releases the searcher.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        connectingDialog.dismiss();
        printerSearcher.release();
    }

    public void addWifiPrinter(String ip, int port) {
        WifiPrinterDevice device = new WifiPrinterDevice();
        device.setIp(ip);
        device.setPort(port);
        device.setName(ip + ":" + port);

        SharedPreferences preferences = getSharedPreferences("printersdk", MODE_PRIVATE);
        preferences.edit().putString("wifi_device_ip", ip).apply();
        preferences.edit().putInt("wifi_device_port", port).apply();

        deviceAdapter.addDevice(device);

        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void showSearching() {
        connectingDialog.show();
        searchProgress.setVisibility(View.VISIBLE);
        searchIcon.setVisibility(View.GONE);
        searchText.setText(R.string.searching);
    }

    @Override
    public void hideSearching() {
        connectingDialog.dismiss();
        searchProgress.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        searchText.setText(R.string.search);
    }

    @Override
    public void onConnectFinished(boolean isSuccess) {
        // Success closes the screen; failure keeps the list so the user can pick again.
        if (isSuccess) {
            finish();
        } else {
            Toast.makeText(this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onSearchBluetoothPrinter(final BluetoothPrinterDevice device) {
        System.out.println("onSearchBluetoothPrinter");
        // Devices with no name are left out of the list, even though the device model would fall
        // back to the address.
        if (!TextUtils.isEmpty(device.getBluetoothDevice().getName()))
            deviceAdapter.addDevice(device);
    }

    @Override
    public void onSearchUsbPrinter(final UsbPrinterDevice device) {
        deviceAdapter.addDevice(device);
    }

    @Override
    public void onSearchUsbPrinter(UsbAccessoryPrinterDevice device) {
        deviceAdapter.addDevice(device);
    }

    @Override
    public void onSearchNetworkPrinter(final WifiPrinterDevice device) {
        deviceAdapter.addDevice(device);
    }

    @Override
    public void onSearchSerialPortPrinter(final SerialPortPrinterDevice device) {
        deviceAdapter.addDevice(device);
    }

    @Override
    public void onSearchCompleted() {
        Toast.makeText(PrinterConnectActivity.this, R.string.search_completed, Toast.LENGTH_SHORT).show();
        searchProgress.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        searchText.setText(R.string.search);
        System.out.println("onSearchCompleted");
    }

    /**
     * Runtime permissions exist from API 23, so older devices search at once. From API 31 the
     * Bluetooth scan and connect permissions replace the legacy one.
     */
    public final void checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions;
            if (Build.VERSION.SDK_INT >= 31) {
                permissions = new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
                // Bluetooth scanning below Android 12 needs location services enabled
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // A missing LocationManager counts as location turned off.
                boolean gps = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // With both providers off, the dialog opens the location settings and the method
                // returns without searching; the user must tap search again afterwards.
                if (!gps && !network) {
                    new AlertDialog.Builder(this)
                            .setTitle("请打开定位功能")
                            .setMessage("安卓6以上需要启用定位功能后才能连接蓝牙")
                            .setPositiveButton("去打开", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                            .show();
                    return;
                }
            }
            for (String permission : permissions) {
                // One missing permission is enough to request the whole set with code 100. The
                // search then starts from onRequestPermissionsResult, not here.
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, 100);
                    return;
                }
            }
        }

        printerSearcher.startSearch(this);
    }
}

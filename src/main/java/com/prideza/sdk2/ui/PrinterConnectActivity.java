/*
 * Lets the user find a printer and connect to it. onCreate wires the views and a PrinterPresenter
 * that reports to this activity, then checkPermissions either requests runtime permissions,
 * answered in onRequestPermissionsResult, or starts a search. Bluetooth, USB, network and serial
 * finds arrive through the listener callbacks and go into the adapter. Tapping a row asks the
 * presenter to connect, and a successful connection closes the screen. Wi-Fi printers can also be
 * added by hand, with the last IP and port kept in the "printersdk" preferences. The progress
 * bar's visibility doubles as the record of whether a search is running.
 */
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
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.prideza.sdk2.ConnectionView;
import com.prideza.sdk2.LoadingDialog;
import com.prideza.sdk2.PrinterFinder;
import com.prideza.sdk2.PrinterListAdapter;
import com.prideza.sdk2.PrinterPresenter;
import com.prideza.sdk2.R;
import com.prideza.sdk2.AddDeviceDialog;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.DeviceFilter;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

import java.util.ArrayList;
import java.util.List;

public class PrinterConnectActivity extends Activity implements AdapterView.OnItemClickListener, ConnectionView, PrinterFinder.SearchPrinterResultListener {

    public Switch filterSwitch;
    public ListView listView;
    public ProgressBar progressBar;
    public ImageView searchImage;
    public TextView searchText;
    public LoadingDialog connectingDialog;

    public PrinterListAdapter adapter;
    public PrinterPresenter connector;

    public PrinterConnectActivity() {
        new DeviceFilter();
        new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.psdk_activity_printer_connect);
        listView = findViewById(R.id.list_view);
        progressBar = findViewById(R.id.progress_search);
        searchImage = findViewById(R.id.img_search);
        searchText = findViewById(R.id.text_search);
        adapter = new PrinterListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        connectingDialog = new LoadingDialog(this, getString(R.string.connecting));
        connector = new PrinterPresenter(this, this);
        filterSwitch = findViewById(R.id.sw_filter);
        // Toggling the filter only changes what the adapter shows; it does not start a new search.
        filterSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> adapter.setFilterEnabled(isChecked));

        // Runs last because it may call connector.searchPrinters, which needs connector to be set
        // above.
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked and requestCode is not, so a grant of the first
        // requested permission starts the search. Otherwise the search button is restored, since
        // nothing is running.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            connector.searchPrinters(this);
        } else {
            Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            searchImage.setVisibility(View.VISIBLE);
            searchText.setText(R.string.search);
        }
    }

    public void clickSearch(View view) {
        // A visible progress bar means a search is in progress, so this tap stops it. Otherwise
        // the list is emptied and checkPermissions starts a fresh search if the permissions allow
        // it.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            searchImage.setVisibility(View.VISIBLE);
            searchText.setText(R.string.search);
            connector.stopSearch();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            searchImage.setVisibility(View.GONE);
            searchText.setText(R.string.searching);

            // Clears the list the adapter returns and redraws it, so results from an earlier
            // search don't linger.
            List<?> list = adapter.getDisplayedDevices();
            if (list != null) {
                list.clear();
                adapter.notifyDataSetChanged();
            }
            checkPermissions();
        }
    }

    public void clickAdd(View view) {
        // The dialog is prefilled with the last address saved by addWifiPrinter, or with fixed
        // defaults when nothing has been saved yet.
        SharedPreferences sp = getSharedPreferences("printersdk", Context.MODE_PRIVATE);
        String ip = sp.getString("wifi_device_ip", "192.168.123.100");
        int port = sp.getInt("wifi_device_port", 9100);
        new AddDeviceDialog(this, ip, port).setListener(new AddDeviceDialog.OnDeviceAddListener() {
            @Override
            public void onDeviceAdded(String ip, int port) {
                addWifiPrinter(ip, port);
            }
        }).show();
    }

    public void clickBack(View view) {
        // Stops any running search before the screen closes.
        connector.stopSearch();
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position picks the device from the adapter's current list.
        connector.connectDevice(adapter.getDevice(position));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the connecting dialog and destroys the presenter when the screen goes away.
        connectingDialog.dismiss();
        connector.destroy();
    }

    public void addWifiPrinter(String ip, int port) {
        // The device is listed under "ip:port", and both values are saved so that the next
        // clickAdd prefills them. Each preference is written in its own apply.
        WifiPrinterDevice device = new WifiPrinterDevice();
        device.setIp(ip);
        device.setPort(port);
        device.setName(ip + ":" + port);
        SharedPreferences sp = getSharedPreferences("printersdk", Context.MODE_PRIVATE);
        sp.edit().putString("wifi_device_ip", ip).apply();
        sp.edit().putInt("wifi_device_port", port).apply();
        adapter.addDevice(device);
        adapter.notifyDataSetChanged();
    }

    /**
     * showLoading and hideLoading drive both the connecting dialog and the search button, so they
     * also change what clickSearch treats as a running search.
     */
    @Override
    public void showLoading() {
        connectingDialog.show();
        progressBar.setVisibility(View.VISIBLE);
        searchImage.setVisibility(View.GONE);
        searchText.setText(R.string.searching);
    }

    @Override
    public void hideLoading() {
        connectingDialog.dismiss();
        progressBar.setVisibility(View.GONE);
        searchImage.setVisibility(View.VISIBLE);
        searchText.setText(R.string.search);
    }

    @Override
    public void onConnectionStateChanged(boolean isConnected) {
        // A successful connection closes the screen; a failure only shows a toast and leaves the
        // list open for another try.
        if (isConnected) {
            finish();
        } else {
            Toast.makeText(this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onSearchBluetoothPrinter(BluetoothPrinterDevice device) {
        // TextUtils.isEmpty covers both null and empty names, so Bluetooth devices without a name
        // are not listed. The lint suppression covers getName, which needs Bluetooth permission.
        if (!TextUtils.isEmpty(device.getBluetoothDevice().getName())) {
            adapter.addDevice(device);
        }
    }

    @Override
    public void onSearchUsbPrinter(UsbPrinterDevice device) {
        // USB, accessory, network and serial finds are listed without any name check.
        adapter.addDevice(device);
    }

    @Override
    public void onSearchUsbPrinter(UsbAccessoryPrinterDevice device) {
        adapter.addDevice(device);
    }

    @Override
    public void onSearchNetworkPrinter(WifiPrinterDevice device) {
        adapter.addDevice(device);
    }

    @Override
    public void onSearchSerialPortPrinter(SerialPortPrinterDevice device) {
        adapter.addDevice(device);
    }

    @Override
    public void onSearchCompleted() {
        // Restores the search button so that the next tap in clickSearch starts a new search
        // instead of stopping one.
        Toast.makeText(this, R.string.search_completed, Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.GONE);
        searchImage.setVisibility(View.VISIBLE);
        searchText.setText(R.string.search);
        System.out.println("onSearchCompleted");
    }

    public final void checkPermissions() {
        //android 6.0及以上，需要动态获取权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms;
            // Android 12 and up asks for the Bluetooth scan and connect permissions plus fine
            // location. Older versions ask for BLUETOOTH plus fine location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                perms = new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION};
            } else {
                perms = new String[]{
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.ACCESS_FINE_LOCATION};
                //android 6.0及以上扫描蓝牙设备需要定位权限
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Location counts as off when the service is missing or neither the GPS nor the
                // network provider is enabled. In that case only a dialog leading to the location
                // settings is shown.
                boolean isGpsEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!isGpsEnabled && !isNetworkEnabled) {
                    //引导打开定位功能
                    new AlertDialog.Builder(this)
                            .setTitle("请打开定位功能")
                            .setMessage("安卓6以上需要启用定位功能后才能连接蓝牙")
                            .setPositiveButton("去打开", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //引导用户到设置中去进行设置
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            })
                            .show();
                    // No search starts, so the search button comes back.
                    progressBar.setVisibility(View.GONE);
                    searchImage.setVisibility(View.VISIBLE);
                    searchText.setText(R.string.search);
                    return;
                }
            }
            // The first missing permission requests the whole set with code 100, and the search
            // then waits for onRequestPermissionsResult. Control falls through to the search only
            // when every permission is already held.
            for (String perm : perms) {
                if (this.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(perms, 100);
                    return;
                }
            }
        }
        //若授予权限，则直接搜索打印机
        connector.searchPrinters(this);
    }

}

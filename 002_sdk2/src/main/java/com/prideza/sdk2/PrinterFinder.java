package com.prideza.sdk2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.serialport.SerialPortFinder;

import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;
import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Finds printers over five transports: USB accessory, USB device, serial port, Wi-Fi by UDP
 * broadcast, and Bluetooth discovery. Every lookup uses PrinterContentProvider.context, so that
 * must be set before any search starts.
 */
public class PrinterFinder {

    private static final String TAG = "PrinterFinder";

    /**
     * Returns the USB printer device list
     */
    private List<UsbDevice> getUsbDeviceList() {
        // Keeps only devices accepted by checkUsbDevicePidVid. The result is empty when nothing
        // matches.
        List<UsbDevice> usbPrinterList = new ArrayList<>();
        UsbManager usbManager = (UsbManager) PrinterContentProvider.context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        UsbDevice device;
        if (deviceList.size() > 0) {
            while (iterator.hasNext()) {
                device = iterator.next();
                if (checkUsbDevicePidVid(device)) {
                    usbPrinterList.add(device);
                }
            }
        }
        return usbPrinterList;
    }

    /**
     *  Returns the usb accessory device list.
     */
    private List<UsbAccessory> getUsbAccessoryList() {
        List<UsbAccessory> usbPrinterList = new ArrayList<>();
        UsbManager usbManager = (UsbManager) PrinterContentProvider.context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessoryList;
        // getAccessoryList returns null when no accessory is attached. Accessories are not
        // filtered by id, unlike USB devices.
        if ((accessoryList = usbManager.getAccessoryList()) != null && accessoryList.length > 0) {
            for (UsbAccessory usbAccessory : accessoryList) {
                usbPrinterList.add(usbAccessory);
            }
        }
        return usbPrinterList;
    }



    /**
     * Returns the serial printer path list.
     */
    private List<String> getSerialPathList() {
        List<String> serialPathList = new ArrayList<>();
        // Any failure while listing serial devices yields an empty list, so the search still
        // completes.
        try {
            String[] allDevicesPath = new SerialPortFinder().getAllDevicesPath();
            if (allDevicesPath != null) Collections.addAll(serialPathList, allDevicesPath);
        } catch (Exception ignored) {

        }
        return serialPathList;
    }


    /**
     * Classic discovery: results and completion both arrive through receiver. If the adapter is
     * off, this asks the user to enable it and waits for ACTION_STATE_CHANGED. It starts scanning
     * again on STATE_ON.
     */
    @SuppressLint("MissingPermission")
    private void startScanBluetooth(final SearchPrinterResultListener listener) {
        Context context = PrinterContentProvider.context;
        if (listener == null) return;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, the search completes at once with no results.
        if (null == bluetoothAdapter) {
            KLog.i(TAG, "This device does not support bluetooth");
            listener.onSearchCompleted();
            return;
        }
        //Require open system dialog. need to register broadcast recevier to
        // retrieve the bluetooth state.
        if (!bluetoothAdapter.isEnabled()) {
            // NEW_TASK lets the request start from a context that is not an Activity.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableBtIntent);
            //USE receiver retrieve bluetooth state if it is enabled.
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            return;
        }
        KLog.i(TAG, "start scan bluetooth.");
        //Start scan bluetooth device.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
        // Gates delivery of ACTION_FOUND results in receiver and the timeout handling in mHandler.
        isSearchingBluetooth = true;
        //Registers a broadcast receiver to search for near printer device.
        this.bluetoothListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Below Android 6.0 permissions are granted at install time, so this returns true. On Android
     * 12 and later BLUETOOTH_SCAN and BLUETOOTH_CONNECT are also required. Returns false if any
     * one permission is missing.
     */
    private boolean checkBluetoothPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        String[] permissionArray;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            permissionArray = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN
                    , Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
        }else{
            permissionArray = new String[]{Manifest.permission.BLUETOOTH  , Manifest.permission.ACCESS_FINE_LOCATION};
        }
        Context context = PrinterContentProvider.context;
        for  (String permission:permissionArray) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private ScanCallback scanCallback;

    /**
     * Created once and reused, because stopScan must receive the same instance a scan was started
     * with. Only onScanResult forwards a device. Batch results and failures produce no callback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallback() {
        if (null == scanCallback) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (null != bluetoothListener) {
                        bluetoothListener.onSearchBluetoothPrinter(new BluetoothPrinterDevice(result.getDevice(), result.getRssi()));
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }
        return scanCallback;
    }

    /**
     * Does check the printer device has a valid pid&vid.
     */
    public static boolean checkUsbDevicePidVid(UsbDevice usbDevice) {
        // Accepts only listed vendor/product pairs. For vendor 1298, any product id from 4224 to
        // 4351 inclusive matches, which is 128 ids.
        int pid = usbDevice.getProductId();
        int vid = usbDevice.getVendorId();
        boolean isPrinter = false;
        if (
                (vid == 34918 && pid == 256) || (vid == 1137 && pid == 85) || (vid == 6790 && pid == 30084) ||
                        (vid == 26728 && (pid == 256 || pid == 512 || pid == 768 || pid == 1024 || pid == 1280 || pid == 1536)) ||
                        (vid == 7358 && pid == 2)
        ) {
            isPrinter = true;
        }
        // pid range
        if (vid == 1298 && pid >= 4224 && pid <= 4351) {
            isPrinter = true;
        }
        return isPrinter;
    }


    /**
     * Runs all five searches on a pool thread and reposts each device callback to the main thread.
     * The caller's onSearchCompleted fires only after every search has set its bit, and 1|2|4|8|16
     * = 31.
     */
    public void searchPrinters(final SearchPrinterResultListener listener) {
        ThreadPool.submit(new Runnable() {

            // Each search owns one bit: USB accessory 1, USB device 2, serial 4, Wi-Fi 8,
            // Bluetooth 0x10.
            private int flag = 0;

            private void checkCompleted() {
                // All five search types have reported completion.
                if (flag == 31) {
                    ThreadPool.onMainScheduler(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSearchCompleted();
                        }
                    });
                }
            }

            @Override
            public void run() {
                // USB and serial searches complete before their call returns. Wi-Fi and Bluetooth
                // complete later, from another pool thread or from the Bluetooth receiver.
                searchPrinters(ConnectType.USB_ACCESSORY, new SimpleSearchPrinterResultListener() {

                    @Override
                    public void onSearchUsbPrinter(final UsbAccessoryPrinterDevice device) {
                        super.onSearchUsbPrinter(device);
                        ThreadPool.onMainScheduler(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSearchUsbPrinter(device);
                            }
                        });
                    }

                    @Override
                    public void onSearchCompleted() {
                        super.onSearchCompleted();
                        flag |= 1;
                        checkCompleted();
                    }
                });
                searchPrinters(ConnectType.USB_DEVICE, new SimpleSearchPrinterResultListener() {

                    @Override
                    public void onSearchUsbPrinter(final UsbPrinterDevice device) {
                        super.onSearchUsbPrinter(device);
                        ThreadPool.onMainScheduler(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSearchUsbPrinter(device);
                            }
                        });
                    }

                    @Override
                    public void onSearchCompleted() {
                        super.onSearchCompleted();
                        flag |= 2;
                        checkCompleted();
                    }
                });
                searchPrinters(ConnectType.SERIAL_PORT, new SimpleSearchPrinterResultListener() {

                    @Override
                    public void onSearchSerialPortPrinter(final SerialPortPrinterDevice device) {
                        super.onSearchSerialPortPrinter(device);
                        ThreadPool.onMainScheduler(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSearchSerialPortPrinter(device);
                            }
                        });
                    }

                    @Override
                    public void onSearchCompleted() {
                        super.onSearchCompleted();
                        flag |= 4;
                        checkCompleted();
                    }
                });
                searchPrinters(ConnectType.WIFI, new SimpleSearchPrinterResultListener() {

                    @Override
                    public void onSearchNetworkPrinter(final WifiPrinterDevice printer) {
                        super.onSearchNetworkPrinter(printer);
                        ThreadPool.onMainScheduler(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSearchNetworkPrinter(printer);
                            }
                        });
                    }

                    @Override
                    public void onSearchCompleted() {
                        super.onSearchCompleted();
                        flag |= 8;
                        checkCompleted();
                    }
                });
                searchPrinters(ConnectType.BLUETOOTH, new SimpleSearchPrinterResultListener() {

                    @Override
                    public void onSearchBluetoothPrinter(final BluetoothPrinterDevice device) {
                        super.onSearchBluetoothPrinter(device);
                        ThreadPool.onMainScheduler(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSearchBluetoothPrinter(device);
                            }
                        });
                    }

                    @Override
                    public void onSearchCompleted() {
                        super.onSearchCompleted();
                        flag |= 0x10;
                        checkCompleted();
                    }
                });
            }
        });
    }

    /**
     * Search printers by specified connecting way.
     * @param connectType {@link com.prideza.sdk2.ConnectType}
     * @param listener {@link PrinterFinder.SearchPrinterResultListener}
     */
    public void searchPrinters(ConnectType connectType, final SearchPrinterResultListener listener) {
        // A null listener gets no callbacks, not even completion. USB and serial break out of the
        // switch to reach the shared onSearchCompleted below. Wi-Fi and Bluetooth return early
        // because they report completion themselves. Any other type returns without completing.
        if (null == listener) return;
        switch (connectType) {
            case USB_ACCESSORY:
                for (UsbAccessory usbAccessory : getUsbAccessoryList()) {
                    listener.onSearchUsbPrinter(new UsbAccessoryPrinterDevice(usbAccessory));
                }
                break;
            case USB_DEVICE:
                UsbDevice usbDevice;
                for (UsbDevice usb : getUsbDeviceList()) {
                    if (checkUsbDevicePidVid(usbDevice = usb)) {
                        listener.onSearchUsbPrinter(new UsbPrinterDevice(usbDevice));
                    }
                }
                break;
            case SERIAL_PORT:
                for (String path : getSerialPathList()) {
                    // Every serial path is offered at a fixed 9600 baud.
                    listener.onSearchSerialPortPrinter(new SerialPortPrinterDevice(path, 9600));
                }
                break;
            case WIFI:
                // Runs on its own pool thread because it blocks for about 1.1 s in total.
                ThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        final UdpClient udpClient = new UdpClient();
                        try {
                            // The monitor must be listening before the broadcast goes out. The 100
                            // ms pause gives it time to start, so early replies are not lost.
                            udpClient.startMonitor(3000, new PrinterResponse<byte[]>() {
                                @Override
                                public void onPrinterResponse(byte[] response) {
                                    final WifiPrinterDevice printer;
                                    // Replies that parse to null are dropped without a callback.
                                    if (null != (printer = DeviceInfoCmd.parseWifiDevice(response))) {
                                        //Deliver result on the main thread.
                                        ThreadPool.onMainScheduler(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onSearchNetworkPrinter(printer);
                                            }
                                        });
                                    }
                                }
                            });
                            TimeUnit.MILLISECONDS.sleep(100);
                            // Sends DeviceInfoCmd to the limited broadcast address on port 3000,
                            // so every printer on the local segment can answer.
                            udpClient.send("255.255.255.255", 3000, new DeviceInfoCmd().getBytes());
                            // Replies are collected for 1 s after sending, then the monitor stops.
                            TimeUnit.SECONDS.sleep(1);
                            udpClient.stopMonitor();
                        } catch (Exception e) {
                            KLog.e(TAG, e);
                            KLog.e(TAG, "Exception on search printer by udp.");
                        }
                        // Reported even after an exception, so the combined search can still reach
                        // 31.
                        listener.onSearchCompleted();
                    }
                });
                return;
            case BLUETOOTH:
                //Search bluetooth
                this.startScanBluetooth(listener);
                return;
            default:
                return;
        }
        listener.onSearchCompleted();
    }

    /**
     * Ends any Bluetooth search and clears its state. It can be called repeatedly, including when
     * no search is running.
     */
    @SuppressLint("MissingPermission")
    public void stopSearchDevice() {
        KLog.i(TAG, "stop scan bluetooth.");
        // stop scan bluetooth
        try {
            // unregisterReceiver throws if the receiver is not registered. That is ignored so stop
            // stays idempotent.
            PrinterContentProvider.context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != bluetoothAdapter) {
            // On Lollipop and later this stops the LE scan using the cached callback. On older
            // versions it cancels classic discovery.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (null != bluetoothLeScanner) {
                    bluetoothLeScanner.stopScan(getScanCallback());
                }
            } else {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
            }
        }
        this.isSearchingBluetooth = false;
        this.bluetoothListener = null;
        // Cleared, so getScanCallback builds a fresh instance next time.
        this.scanCallback = null;
        // Drops any pending timeout so it cannot end a later search.
        this.mHandler.removeMessages(MSG_SEARCH_COMPLETE);
    }

    private boolean isSearchingBluetooth = false;
    private SearchPrinterResultListener bluetoothListener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        // A FINISHED broadcast seen without a STARTED before it is ignored. This keeps a discovery
        // that ended before registration from completing the new search.
        private boolean discoveryStarted = false;

        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // RSSI is 0 when the broadcast carries none.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                KLog.i("bluetooth found " + device.getName() + device.getAddress());
                // Results arriving after stopSearchDevice are dropped because the listener is
                // cleared.
                if (null != bluetoothListener && isSearchingBluetooth) {
                    bluetoothListener.onSearchBluetoothPrinter(new BluetoothPrinterDevice(device, rssi));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                this.discoveryStarted = true;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (!this.discoveryStarted) {
                    return;
                }
                this.discoveryStarted = false;
                //bluetooth scan task will stop automatically.
                //requires stop search.
                if (bluetoothListener != null) {
                    bluetoothListener.onSearchCompleted();
                }
                stopSearchDevice();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                KLog.i("bluetooth state " + state);
                // Bluetooth turning off ends the search as completed, with no error callback.
                if (state == BluetoothAdapter.STATE_OFF) {
                    if (bluetoothListener != null) {
                        bluetoothListener.onSearchCompleted();
                    }
                    stopSearchDevice();
                } else if (state == BluetoothAdapter.STATE_ON) {
                    if (BluetoothAdapter.getDefaultAdapter() != null) {
                        startScanBluetooth(bluetoothListener);
                    }
                }
            }
        }
    };
    private final int MSG_SEARCH_COMPLETE = 1020;
    /**
     * Bound to the looper of the thread that creates this finder. MSG_SEARCH_COMPLETE ends a
     * search only while isSearchingBluetooth is true. All messages are consumed.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_SEARCH_COMPLETE && isSearchingBluetooth) {
                isSearchingBluetooth = false;
                stopSearchDevice();
                if (bluetoothListener != null) {
                    bluetoothListener.onSearchCompleted();
                }
            }
            return true;
        }
    });

    /**
     * Device callbacks can arrive on the main thread or on a pool thread, depending on transport.
     * searchPrinters(listener) posts all of them, and the final completion, to the main thread.
     */
    public interface SearchPrinterResultListener {
        /**
         * Be called when the search completed.
         */
        void onSearchCompleted();

        void onSearchBluetoothPrinter(BluetoothPrinterDevice printer);

        void onSearchUsbPrinter(UsbPrinterDevice printer);

        void onSearchUsbPrinter(UsbAccessoryPrinterDevice printer);

        void onSearchNetworkPrinter(WifiPrinterDevice printer);

        void onSearchSerialPortPrinter(SerialPortPrinterDevice printer);
    }

    /**
     * Empty defaults, so callers override only the callbacks they need.
     */
    public static class SimpleSearchPrinterResultListener implements SearchPrinterResultListener {

        @Override
        public void onSearchCompleted() {

        }

        @Override
        public void onSearchBluetoothPrinter(BluetoothPrinterDevice printer) {

        }

        @Override
        public void onSearchUsbPrinter(UsbPrinterDevice printer) {

        }

        @Override
        public void onSearchUsbPrinter(UsbAccessoryPrinterDevice printer) {

        }

        @Override
        public void onSearchNetworkPrinter(WifiPrinterDevice printer) {

        }

        @Override
        public void onSearchSerialPortPrinter(SerialPortPrinterDevice printer) {

        }
    }
}

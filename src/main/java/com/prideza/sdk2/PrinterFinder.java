/*
 * Finds printers over five connection types and reports each one, and then completion, through a
 * SearchPrinterResultListener. USB devices filtered by vendor and product id, USB accessories and
 * serial device paths are listed synchronously. Network printers are found by broadcasting a
 * device-info command over UDP on a pool thread and parsing the replies. Bluetooth uses classic
 * discovery driven by a broadcast receiver, and its state (bluetoothListener,
 * isSearchingBluetooth, the registered receiver and a delayed timeout message) is shared per
 * finder and reset by stopSearchDevice. PrinterContentProvider.context must be set before any
 * search, and the finder must be built on a thread with a Looper.
 */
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
 * 查找在线的打印机
 */
public class PrinterFinder {

    private static final String TAG = "PrinterFinder";

    /**
     * One receiver instance serves both bluetooth phases. While it waits for the adapter to be
     * enabled it is registered for state changes, and during discovery it gets found, started and
     * finished events. Its onReceive runs on the main thread because it is registered without a
     * Handler.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Set on DISCOVERY_STARTED and cleared on DISCOVERY_FINISHED. A finished broadcast that
        // arrives before a started one, such as the one from a discovery cancelled just before
        // registration, is ignored and does not end the new search. It lives in the receiver and
        // persists across registrations.
        private boolean discoveryStarted = false;

        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The signal strength defaults to 0 when the broadcast carries none.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                KLog.i("bluetooth found " + device.getName() + device.getAddress());
                // A device is passed on only while a bluetooth search is marked running and a
                // listener is set, and both checks fail after stopSearchDevice.
                if (bluetoothListener != null && isSearchingBluetooth) {
                    bluetoothListener.onSearchBluetoothPrinter(new BluetoothPrinterDevice(device, rssi));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (!discoveryStarted) {
                    return;
                }
                // A finished discovery ends the bluetooth search: completion is reported, then the
                // receiver is unregistered and all bluetooth state is reset.
                discoveryStarted = false;
                if (bluetoothListener != null) {
                    bluetoothListener.onSearchCompleted();
                }
                stopSearchDevice();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                discoveryStarted = true;
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                KLog.i("bluetooth state " + state);
                // Only the final ON and OFF states act, and transitional states are ignored.
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // Bluetooth is now on, so the pending timeout is dropped and the scan
                        // restarts with the saved listener. This time startScanBluetooth takes the
                        // discovery path and registers the receiver for the discovery actions.
                        mHandler.removeMessages(MSG_SEARCH_COMPLETE);
                        if (BluetoothAdapter.getDefaultAdapter() != null) {
                            startScanBluetooth(bluetoothListener);
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // Bluetooth turning off, either during discovery or while the search waits
                        // for it, ends the search as completed.
                        if (bluetoothListener != null) {
                            bluetoothListener.onSearchCompleted();
                        }
                        stopSearchDevice();
                        break;
                }
            }
        }
    };

    /**
     * 根据VID和PID判断USB设备是否是打印机。
     * 此处的VID和PID请根据自己的要求处理。
     *
     * @param device USB设备
     * @return 是打印机返回true, 否则为false
     */
    public static boolean checkUsbDevicePidVid(UsbDevice device) {
        int pid = device.getProductId();
        int vid = device.getVendorId();
        // Ten exact vendor/product pairs are accepted, and any other pair falls through to the
        // range check below.
        if ((vid == 0x8866 && pid == 0x0100) ||
                (vid == 0x0471 && pid == 0x0055) ||
                (vid == 0x1a86 && pid == 0x7584) ||
                (vid == 0x6868 && pid == 0x0100) ||
                (vid == 0x6868 && pid == 0x0200) ||
                (vid == 0x6868 && pid == 0x0300) ||
                (vid == 0x6868 && pid == 0x0400) ||
                (vid == 0x6868 && pid == 0x0500) ||
                (vid == 0x6868 && pid == 0x0600) ||
                (vid == 0x1CBE && pid == 0x0002)
        ) {
            return true;
        } else {
            // Vendor 0x0512 accepts any product id from 0x1080 to 0x10ff inclusive: product 0x10A0
            // passes and 0x1100 does not.
            if (vid == 0x0512 && (pid >= 0x1080 && pid <= 0x10ff)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * True from the start of a bluetooth search, whether it waits for the adapter or discovers,
     * until the search completes or stopSearchDevice runs. It gates found-device reports and the
     * timeout.
     */
    private boolean isSearchingBluetooth = false;
    /**
     * What code of the delayed timeout message, which is removed when bluetooth turns on and in
     * stopSearchDevice.
     */
    private final int MSG_SEARCH_COMPLETE = 1020;
    /**
     * Listener of the current bluetooth search. A new search overwrites it, and stopSearchDevice
     * sets it to null so late results are dropped.
     */
    private SearchPrinterResultListener bluetoothListener;
    /**
     * Created lazily by getScanCallback and cleared by stopSearchDevice.
     */
    private ScanCallback scanCallback;
    /**
     * Bound to the Looper of the thread that builds the finder, which must have one, and the
     * timeout message is handled on that thread.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_SEARCH_COMPLETE) {
                // A timeout that fires after the search has ended finds the flag false and does
                // nothing. The flag is cleared before the listener is called.
                if (isSearchingBluetooth) {
                    isSearchingBluetooth = false;
                    if (bluetoothListener != null) {
                        bluetoothListener.onSearchCompleted();
                    }
                    // stopSearchDevice clears bluetoothListener, so completion is reported first.
                    stopSearchDevice();
                }
            }
            // Every message counts as handled.
            return true;
        }
    });

    /**
     * Searches all five connection types from a ThreadPool worker. Results are passed on through
     * ThreadPool.onMainScheduler, and onSearchCompleted fires after every type has reported
     * completion.
     */
    public void searchPrinters(final SearchPrinterResultListener searchPrinterResultListener) {
        // The whole search runs on one pool worker. USB accessories, USB devices and serial paths
        // are listed synchronously on it, WIFI is handed to a second worker, and bluetooth returns
        // once its receiver is registered or the enable request is sent, so completions arrive
        // from several threads.
        ThreadPool.submit(new Runnable() {

            // Set and checked only under PrinterFinder.this, since wifi and bluetooth complete on
            // other threads.
            private int flag = 0;

            // Completed once all five connection types have reported back
            private void checkCompleted() {
                // Each type sets its own bit on completion, so completion is reported only when
                // all five bits are set. After the three synchronous types the flag is 0b00111,
                // and WIFI and bluetooth add 0b01000 and 0b10000 in whichever order they finish,
                // giving 0b11111.
                if (flag == 0b11111) {
                    ThreadPool.onMainScheduler(new Runnable() {
                        @Override
                        public void run() {
                            searchPrinterResultListener.onSearchCompleted();
                        }
                    });
                }
            }

            @Override
            public void run() {
                // Each wrapper forwards found devices through ThreadPool.onMainScheduler, so the
                // caller gets them there whatever thread found them. The super calls go to the
                // empty SimpleSearchPrinterResultListener methods.
                searchPrinters(ConnectType.USB_ACCESSORY, new SimpleSearchPrinterResultListener() {
                    @Override
                    public void onSearchUsbPrinter(final UsbAccessoryPrinterDevice device) {
                        super.onSearchUsbPrinter(device);
                        ThreadPool.onMainScheduler(new Runnable() {
                            @Override
                            public void run() {
                                searchPrinterResultListener.onSearchUsbPrinter(device);
                            }
                        });
                    }

                    @Override
                    public void onSearchCompleted() {
                        super.onSearchCompleted();
                        synchronized (PrinterFinder.this) {
                            // Bit 0 marks USB accessories, and USB devices, serial ports, WIFI and
                            // bluetooth take bits 1 to 4 in that order.
                            flag |= 0b1;
                            checkCompleted();
                        }
                    }
                });
                searchPrinters(ConnectType.USB_DEVICE, new SimpleSearchPrinterResultListener() {
                    @Override
                    public void onSearchUsbPrinter(final UsbPrinterDevice device) {
                        super.onSearchUsbPrinter(device);
                        ThreadPool.onMainScheduler(new Runnable() {
                            @Override
                            public void run() {
                                searchPrinterResultListener.onSearchUsbPrinter(device);
                            }
                        });
                    }

                    @Override
                    public void onSearchCompleted() {
                        super.onSearchCompleted();
                        synchronized (PrinterFinder.this) {
                            flag |= 0b10;
                            checkCompleted();
                        }
                    }
                });
                searchPrinters(ConnectType.SERIAL_PORT, new SimpleSearchPrinterResultListener() {
                    @Override
                    public void onSearchSerialPortPrinter(final SerialPortPrinterDevice device) {
                        super.onSearchSerialPortPrinter(device);
                        ThreadPool.onMainScheduler(new Runnable() {
                            @Override
                            public void run() {
                                searchPrinterResultListener.onSearchSerialPortPrinter(device);
                            }
                        });
                    }

                    @Override
                    public void onSearchCompleted() {
                        super.onSearchCompleted();
                        synchronized (PrinterFinder.this) {
                            flag |= 0b100;
                            checkCompleted();
                        }
                    }
                });
                // WIFI only submits its own task here and completes later from that worker.
                searchPrinters(ConnectType.WIFI, new SimpleSearchPrinterResultListener() {
                    @Override
                    public void onSearchNetworkPrinter(final WifiPrinterDevice printer) {
                        super.onSearchNetworkPrinter(printer);
                        ThreadPool.onMainScheduler(new Runnable() {
                            @Override
                            public void run() {
                                searchPrinterResultListener.onSearchNetworkPrinter(printer);
                            }
                        });
                    }

                    @Override
                    public void onSearchCompleted() {
                        super.onSearchCompleted();
                        synchronized (PrinterFinder.this) {
                            flag |= 0b1000;
                            checkCompleted();
                        }
                    }
                });
                // Bluetooth completion can come from the broadcast receiver, from the timeout
                // handler on another thread, or at once when the device has no adapter.
                searchPrinters(ConnectType.BLUETOOTH, new SimpleSearchPrinterResultListener() {
                    @Override
                    public void onSearchBluetoothPrinter(final BluetoothPrinterDevice device) {
                        super.onSearchBluetoothPrinter(device);
                        ThreadPool.onMainScheduler(new Runnable() {
                            @Override
                            public void run() {
                                searchPrinterResultListener.onSearchBluetoothPrinter(device);
                            }
                        });
                    }

                    @Override
                    public void onSearchCompleted() {
                        super.onSearchCompleted();
                        synchronized (PrinterFinder.this) {
                            flag |= 0b10000;
                            checkCompleted();
                        }
                    }
                });
            }
        });
    }

    /**
     * Searches one connection type. A null listener makes it return with no callbacks at all, and
     * a null connectType throws NullPointerException from the switch. USB devices, USB accessories
     * and serial paths report every result and then completion on the calling thread before
     * returning, while WIFI and bluetooth return at once and complete later.
     */
    public void searchPrinters(ConnectType connectType, SearchPrinterResultListener searchPrinterResultListener) {

        if (searchPrinterResultListener == null) {
            return;
        }

        switch (connectType) {
            case BLUETOOTH:

                startScanBluetooth(searchPrinterResultListener);

                break;
            case USB_DEVICE:
                // getUsbDeviceList already limits this list to the known printer ids.
                List<UsbDevice> usbDevices = getUsbDeviceList();
                for (UsbDevice device : usbDevices) {
                    if (PrinterFinder.checkUsbDevicePidVid(device)) {
                        searchPrinterResultListener.onSearchUsbPrinter(new UsbPrinterDevice(device));
                    }
                }


                searchPrinterResultListener.onSearchCompleted();

                break;
            case USB_ACCESSORY:

                // Every attached accessory is reported, without filtering.
                List<UsbAccessory> usbAccessories = getUsbAccessoryList();

                for (UsbAccessory usbAccessory : usbAccessories) {
                    searchPrinterResultListener.onSearchUsbPrinter(new UsbAccessoryPrinterDevice(usbAccessory));
                }

                searchPrinterResultListener.onSearchCompleted();

                break;
            case SERIAL_PORT:

                List<String> serialPortList = getSerialPathList();

                for (String serialPath : serialPortList) {
                    // Every device path found is reported with the same second argument, 9600,
                    // without any probe of whether a printer is attached.
                    searchPrinterResultListener.onSearchSerialPortPrinter(new SerialPortPrinterDevice(serialPath, 9600));
                }

                searchPrinterResultListener.onSearchCompleted();

                break;
            case WIFI:

                // The UDP exchange sleeps for over a second, so it runs on its own pool worker and
                // this call returns at once.
                ThreadPool.submit(new Runnable() {

                    @Override
                    public void run() {

                        UdpClient udpClient = new UdpClient();

                        try {
                            // The monitor is started, and 100 ms pass before the broadcast goes
                            // out, so replies arrive while it is already listening.
                            udpClient.startMonitor(3000, new PrinterResponse<byte[]>() {
                                @Override
                                public void onPrinterResponse(byte[] bytes) {
                                    // A null parse result is skipped, so only replies parsed into
                                    // a device are reported.
                                    final WifiPrinterDevice wifiPrinterDevice = DeviceInfoCmd.parseWifiDevice(bytes);
                                    if (wifiPrinterDevice != null) {
                                        ThreadPool.onMainScheduler(new Runnable() {
                                            @Override
                                            public void run() {
                                                searchPrinterResultListener.onSearchNetworkPrinter(wifiPrinterDevice);
                                            }
                                        });
                                    }
                                }
                            });

                            TimeUnit.MILLISECONDS.sleep(100);

                            // The device-info command is broadcast to UdpClient.BROADCAST on port
                            // 3000, the port passed to startMonitor.
                            udpClient.send(UdpClient.BROADCAST, 3000, new DeviceInfoCmd().getBytes());

                            // Replies are collected for one second; anything arriving after
                            // stopMonitor is not reported.
                            TimeUnit.SECONDS.sleep(1);

                        } catch (Exception e) {
                            // Any failure, including an interrupted sleep, is only logged, and the
                            // search still reports completion after the monitor is stopped.
                            KLog.e(TAG, e);
                            KLog.e(TAG, "Exception on search printer by udp.");
                        } finally {
                            // Closed on every path, so a failed search does not keep port 3000.
                            udpClient.stopMonitor();
                        }

                        // Called on this worker thread, unlike the found devices, which are posted
                        // to the main scheduler.
                        searchPrinterResultListener.onSearchCompleted();

                    }
                });

                break;
        }
    }

    /**
     * Starts or resumes the bluetooth search for one listener. Without an adapter it completes at
     * once. With bluetooth off it asks the user to enable it and waits. Otherwise it starts
     * classic discovery, and completion comes from the receiver's DISCOVERY_FINISHED. A null
     * listener returns with no callback.
     */
    @SuppressLint("MissingPermission")
    private void startScanBluetooth(final SearchPrinterResultListener searchPrinterResultListener) {
        // Read before the checks, and it must be non-null on both the enable-request path and the
        // discovery path.
        Context context = PrinterContentProvider.context;

        if (searchPrinterResultListener == null) {
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            KLog.i(TAG, "This device does not support bluetooth");
            searchPrinterResultListener.onSearchCompleted();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            // Kept so the scan can resume once bluetooth has been switched on
            this.bluetoothListener = searchPrinterResultListener;
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Required because the context is the application context, not an Activity, and
            // starting an activity from it without this flag throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Only state changes are watched here. The scan restarts from the receiver on
            // STATE_ON. A declined request broadcasts nothing, so unless bluetooth turns on or off
            // within about one classic discovery's time, the handler ends the search as completed.
            context.registerReceiver(receiver, stateFilter);
            // The 12-second timeout below is dropped when bluetooth turns on or when
            // stopSearchDevice runs.
            isSearchingBluetooth = true;
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_COMPLETE, 12000);
            return;
        }

        KLog.i(TAG, "start scan bluetooth.");

        // A discovery that is already running, possibly one started by another app, is cancelled
        // so the new one starts from scratch.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        // Replaces any earlier bluetooth listener, which then gets no completion from this finder.
        this.bluetoothListener = searchPrinterResultListener;
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before discovery starts, so the started broadcast cannot arrive first and be
        // missed.
        context.registerReceiver(receiver, intent);
        // Marked running before startDiscovery, so FOUND broadcasts for the first devices are
        // reported.
        isSearchingBluetooth = true;
        bluetoothAdapter.startDiscovery();

    }

    private boolean checkBluetoothPermission() {
        String[] permissions;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        }

        Context context = PrinterContentProvider.context;

        for (String permission : permissions) {
            int check = context.checkSelfPermission(permission);
            if (check != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Lists attached host-mode USB devices and keeps those whose ids pass checkUsbDevicePidVid, so
     * it returns an empty list when none match.
     */
    private List<UsbDevice> getUsbDeviceList() {
        List<UsbDevice> deviceList = new ArrayList<>();

        UsbManager usbManager = (UsbManager) PrinterContentProvider.context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

        Iterator<UsbDevice> devices = usbDeviceList.values().iterator();
        UsbDevice device;

        if (usbDeviceList.size() > 0) {
            while (devices.hasNext()) {
                device = devices.next();
                if (checkUsbDevicePidVid(device)) {
                    deviceList.add(device);
                }
            }
        }

        return deviceList;
    }

    /**
     * UsbManager.getAccessoryList returns null when no accessory is attached, and that case yields
     * an empty list.
     */
    private List<UsbAccessory> getUsbAccessoryList() {

        List<UsbAccessory> usbAccessoryList = new ArrayList<>();

        UsbManager usbManager = (UsbManager) PrinterContentProvider.context.getSystemService(Context.USB_SERVICE);

        UsbAccessory[] accessoryList = usbManager.getAccessoryList();

        if (accessoryList != null) {

            if (accessoryList.length > 0) {

                for (UsbAccessory usbAccessory : accessoryList) {
                    usbAccessoryList.add(usbAccessory);
                }
            }
        }

        return usbAccessoryList;
    }

    /**
     * Any exception from SerialPortFinder is swallowed and the list stays empty, so the serial
     * search then completes with no results.
     */
    private List<String> getSerialPathList() {
        ArrayList<String> list = new ArrayList<>();
        try {
            String[] allDevicesPath = new SerialPortFinder().getAllDevicesPath();
            if (allDevicesPath != null) {
                Collections.addAll(list, allDevicesPath);
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Ends the bluetooth search, and it is called from the receiver and the handler as well as
     * from outside. unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, and the empty catch absorbs it. It stops the LE scan and any classic discovery,
     * then resets the flag, listener, scan callback and pending timeout, so callers that need
     * completion must report it first.
     */
    @SuppressLint("MissingPermission")
    public void stopSearchDevice() {

        KLog.i(TAG, "stop scan bluetooth.");

        try {
            PrinterContentProvider.context.unregisterReceiver(receiver);
        } catch (Exception e) {
        }

        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null) {
            // A running classic discovery is cancelled on every level; from Lollipop on, the LE
            // scan is stopped as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner bluetoothLeScanner = defaultAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(getScanCallback());
                }
            }
            new DiscoveryCanceller(this, defaultAdapter).run();
        }

        this.isSearchingBluetooth = false;
        // With the listener null, LE scan results that arrive later are dropped.
        this.bluetoothListener = null;
        this.scanCallback = null;
        this.mHandler.removeMessages(MSG_SEARCH_COMPLETE);
    }

    /**
     * Creates the LE callback on first use and returns the same instance until stopSearchDevice
     * clears it. Each scan result is reported as a BluetoothPrinterDevice while a listener is set,
     * but batch results and scan failures reach only the ScanCallback defaults and are not
     * reported.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (bluetoothListener != null) {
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
     * Callbacks of a search. The two onSearchUsbPrinter overloads tell host-mode USB devices from
     * USB accessories by parameter type.
     */
    public interface SearchPrinterResultListener {
        void onSearchUsbPrinter(UsbPrinterDevice usbPrinterDevice);

        void onSearchUsbPrinter(UsbAccessoryPrinterDevice usbAccessoryPrinterDevice);

        void onSearchBluetoothPrinter(BluetoothPrinterDevice bluetoothPrinterDevice);

        void onSearchSerialPortPrinter(SerialPortPrinterDevice serialPortPrinterDevice);

        void onSearchNetworkPrinter(WifiPrinterDevice wifiPrinterDevice);

        void onSearchCompleted();

    }

    /**
     * Empty implementations of every callback, so subclasses override only what they need, as the
     * per-type wrappers in searchPrinters do.
     */
    public static class SimpleSearchPrinterResultListener implements SearchPrinterResultListener {
        @Override
        public void onSearchUsbPrinter(UsbPrinterDevice usbPrinterDevice) {

        }

        @Override
        public void onSearchUsbPrinter(UsbAccessoryPrinterDevice usbAccessoryPrinterDevice) {

        }

        @Override
        public void onSearchBluetoothPrinter(BluetoothPrinterDevice bluetoothPrinterDevice) {

        }

        @Override
        public void onSearchSerialPortPrinter(SerialPortPrinterDevice serialPortPrinterDevice) {

        }

        @Override
        public void onSearchNetworkPrinter(WifiPrinterDevice wifiPrinterDevice) {

        }

        @Override
        public void onSearchCompleted() {

        }
    }


}

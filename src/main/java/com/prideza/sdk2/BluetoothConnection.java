/*
 * Connects to a printer by its Bluetooth address, either over an RFCOMM socket (classic) or over a
 * GATT link (BLE), chosen in resetIoError from the device's reported type. The classic path
 * connects on the calling thread and hands the socket's streams to the inherited stream-based
 * writeBytes and readBytes. The BLE path is asynchronous: gattCallback discovers services, checks
 * for one service and two characteristics, stores gatt and writeChar, and only then calls
 * onConnected. A non-null gatt switches writeBytes and readBytes to the BLE path, where writes go
 * out as 20-byte characteristic writes and notifications are appended to pendingBytes, waking
 * readers blocked in wait on this object. disconnect tears down whichever transport is present and
 * unregisters the ACL receiver.
 */
package com.prideza.sdk2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.ThreadPool;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth connectivity (supporting BLE and BT Classics both).
 */
public class BluetoothConnection extends PrinterConnection {
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord by connectClassic.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Used by resetIoError to look up the remote device and by aclReceiver to pick out broadcasts
     * for this printer.
     */
    public final String deviceAddress;
    /**
     * Set only after service discovery finds the expected service and both characteristics; while
     * it is non-null, writeBytes and readBytes use BLE instead of the inherited streams.
     * connectClassic clears it at once, and disconnect clears it in a posted task.
     */
    public BluetoothGatt gatt;
    /**
     * Characteristic that each 20-byte chunk is written to; assigned together with gatt and
     * cleared by disconnect.
     */
    public BluetoothGattCharacteristic writeChar;
    /**
     * RFCOMM socket for classic connections; closed and nulled by disconnect.
     */
    public BluetoothSocket socket;
    /**
     * BLE bytes received but not yet read, or null when there are none. It is appended and
     * consumed only under the monitor of this object.
     */
    public volatile byte[] pendingBytes = null;
    /**
     * Registered only by connectClassic. Of the actions it receives, only an ACL disconnect acts:
     * it calls disconnect.
     */
    public final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Broadcasts for other addresses, or ones that arrive when the link is no
                    // longer connected, are ignored.
                    if (device != null && device.getAddress().equals(deviceAddress) && connected) {
                        disconnect();
                    }
                    break;
            }
        }
    };
    
    /**
     * True from connectBle until the callback reports a state; lets onConnectionStateChange tell a
     * failed attempt (onConnectFail) from the loss of an established link (disconnect).
     */
    public boolean connecting = false;
    
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            KLog.i("onConnectionStateChange " + newState);
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    connecting = false;
                    // Discovery is asynchronous and continues in onServicesDiscovered; a false
                    // return means it could not start, so the half-open link is closed and the
                    // attempt reported as failed.
                    if (!gatt.discoverServices()) {
                        gatt.disconnect();
                        gatt.close();
                        onConnectFail();
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // The client is closed on every disconnect. connecting then decides the path:
                    // a pending attempt counts as a failure, and an established link is torn down
                    // through disconnect.
                    gatt.close();
                    if (connecting) {
                        onConnectFail();
                    } else if (connected) {
                        disconnect();
                    }
                    connecting = false;
                    break;
                // Any other state, such as STATE_CONNECTING or STATE_DISCONNECTING, is reported as
                // a failed attempt.
                default:
                    onConnectFail();
                    break;
            }
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            KLog.i("onServicesDiscovered");
            List<BluetoothGattService> services = gatt.getServices();
            if (services == null || services.isEmpty()) {
                KLog.e("no ble service.");
                gatt.disconnect();
                onConnectFail();
            } else {
                // The service and both characteristics must all exist. A missing one disconnects
                // and reports failure without storing gatt, so the stream path stays in use.
                BluetoothGattService service =
                        gatt.getService(UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"));
                if (service == null) {
                    KLog.e("service not found: 49535343-fe7d-4ae5-8fa9-9fafd205e455");
                    gatt.disconnect();
                    onConnectFail();
                    return;
                }
                BluetoothGattCharacteristic writeCharacteristic =
                        service.getCharacteristic(UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"));
                if (writeCharacteristic == null) {
                    KLog.e("write characteristic not found: 49535343-8841-43f4-a8d4-ecbe34729bb3");
                    gatt.disconnect();
                    onConnectFail();
                    return;
                }
                BluetoothGattCharacteristic notifyCharacteristic =
                        service.getCharacteristic(UUID.fromString("49535343-1e4D-4bd9-ba61-23c647249616"));
                if (notifyCharacteristic == null) {
                    KLog.e("notify characteristic not found: 49535343-1e4D-4bd9-ba61-23c647249616");
                    gatt.disconnect();
                    onConnectFail();
                    return;
                }
                // Notifications are enabled so that onCharacteristicChanged receives printer data.
                // gatt and writeChar are stored before onConnected, so writes after the connect
                // report already take the BLE path.
                gatt.setCharacteristicNotification(notifyCharacteristic, true);
                BluetoothConnection.this.gatt = gatt;
                BluetoothConnection.this.writeChar = writeCharacteristic;
                onConnected();
            }
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] valueBytes = characteristic.getValue();
            // Empty or null notification values are dropped without waking readers.
            if (valueBytes != null && valueBytes.length > 0) {
                synchronized (BluetoothConnection.this) {
                    // The first chunk is stored as received; later chunks are appended after the
                    // bytes already pending. Example: 4 pending bytes plus a 20-byte notification
                    // give a 24-byte array, with the new bytes starting at index 4.
                    if (pendingBytes == null || pendingBytes.length == 0) {
                        pendingBytes = valueBytes;
                    } else {
                        final byte[] newBytes =
                                new byte[valueBytes.length + pendingBytes.length];
                        System.arraycopy(
                                pendingBytes, 0, newBytes, 0, pendingBytes.length);
                        System.arraycopy(
                                valueBytes, 0, newBytes,
                                pendingBytes.length,
                                valueBytes.length
                        );
                        pendingBytes = newBytes;
                    }
                    // Wakes one thread blocked in readBytes, which then retries and finds the
                    // data.
                    BluetoothConnection.this.notify();
                }
            }
        }
    };
    
    
    /**
     * @param context           Android context
     * @param device            address of the Bluetooth printer
     * @param connectionListener ConnectionListenerInternal
     */
    public BluetoothConnection(Context context, String device,
                        final ConnectionListenerInternal connectionListener) {
        super(context, connectionListener);
        connectType = ConnectType.BLUETOOTH;
        
        // An empty address is rejected the same way as null.
        if (device == null || device.length() == 0) {
            throw new NullPointerException("device.obj is null");
        }
        this.deviceAddress = device;
    }
    
    /**
     * @param device the bluetooth device
     */
    public final void connectClassic(final BluetoothDevice device) {
        // socket.connect below blocks until the link is up or fails, so the whole method runs
        // inside the task that resetIoError submits.
        KLog.i("BluetoothConnection", "connect bluetooth classic: " + device.getAddress());
        // Clearing gatt makes writeBytes and readBytes use the inherited streams assigned below.
        gatt = null;
        if (connected) {
            disconnect();
        }
        // The receiver is registered before the socket connects; disconnect unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        appContext.registerReceiver(aclReceiver, filter);
        
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            KLog.e("BluetoothConnection", e);
        }
        // Creation errors are only logged above; a null socket here becomes a connection failure.
        if (socket == null) {
            KLog.e("BluetoothConnection", "BluetoothSocket is null");
            onConnectFail();
            return;
        }
        try {
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            onConnected();
        } catch (final Exception e) {
            try {
                socket.close();
            } catch (Exception e1) {
                KLog.e("BluetoothConnection", e1);
            }
            onConnectFail();
        }
    }
    
    /**
     * @param device the bluetooth device
     */
    public final void connectBle(final BluetoothDevice device) {
        KLog.i("BluetoothConnection", "connect bluetooth ble: " + device.getAddress());
        // Only starts the attempt: connectGatt returns at once and the outcome arrives in
        // gattCallback. autoConnect false asks for a direct connection rather than waiting for the
        // device to appear.
        connecting = true;
        device.connectGatt(appContext, false, gattCallback);
    }
    
    @Override
    public void resetIoError() {
        super.resetIoError();
        // The reconnect is handed to ThreadPool.submit rather than run inline. Any current link is
        // closed first, and then only DEVICE_TYPE_LE goes to BLE, so classic, dual-mode and
        // unknown devices all use connectClassic.
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    disconnect();
                }
                BluetoothManager bluetoothManager =
                        (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    connectBle(device);
                } else {
                    connectClassic(device);
                }
            }
        });
    }
    
    @Override
    public void disconnect() {
        // Each resource is checked for null, so calling this on a link that is partly or fully
        // closed skips what is already gone.
        super.disconnect();
        connecting = false;
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception ignored) {
            
        }
        if (gatt != null) {
            // The GATT disconnect is posted, so gatt stays non-null until that task runs; the task
            // checks again because gatt may already be null by then.
            ThreadPool.onMainScheduler(new Runnable() {
                @Override
                public void run() {
                    if (gatt != null) gatt.disconnect();
                    gatt = null;
                }
            });
            // Wakes a reader blocked in readBytes so that it can check connected.
            synchronized (this) {
                this.notify();
            }
        }
        writeChar = null;
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as after a BLE connection, which never registers it; that case is
            // ignored.
            appContext.unregisterReceiver(aclReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }
    
    @Override
    public void writeBytes(byte[] data, int offs, int count) throws IOException {
        // A null or empty array returns without writing, whatever offs and count are.
        if (data == null || data.length <= 0) return;
        if (gatt == null) {
            super.writeBytes(data, offs, count);
            return;
        }
        // Only the requested range is sent. Example: offs 2 and count 5 on a 10-byte array copies
        // bytes 2 to 6.
        if (offs != 0 || count != data.length) {
            data = Arrays.copyOfRange(data, offs, offs + count);
        }
        try {
            int pos = 0;
            int len = 0;
            while (pos < data.length) {
                // Chunks are at most 20 bytes, the default ATT payload size. Example: 45 bytes go
                // out as 20, 20 and 5.
                len = Math.min(20, data.length - pos);
                byte[] buffer = Arrays.copyOfRange(data, pos, pos + len);
                pos += len;
                if (isConnected() && gatt != null && writeChar != null) {
                    writeChar.setValue(buffer);
                    // retry the write while still connected
                    do {
                        // writeCharacteristic returning false is retried every 5 ms until it
                        // succeeds or the link drops. A successful write also sleeps 5 ms, which
                        // paces the chunks.
                        boolean written = gatt.writeCharacteristic(writeChar);
                        Thread.sleep(5);
                        if (written) {
                            break;
                        }
                    } while (isConnected());
                } else {
                    // A link that is down, or a cleared gatt or characteristic, closes the
                    // connection and surfaces as IOException.
                    disconnect();
                    throw new IOException("The BLE link is down");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            this.disconnect();
            throw new java.io.InterruptedIOException("BLE write interrupted");
        }
    }
    
    @Override
    public void writeBytes(byte[] data) throws IOException {
        // Sends the whole array; a null array throws NullPointerException here, before the
        // overload's own null check.
        this.writeBytes(data, 0, data.length);
    }
    
    @Override
    public int readBytes(byte[] buff) throws IOException {
        return this.readBytes(buff, 0, buff.length);
    }
    
    @Override
    public int readBytes(byte[] buff, int offs, int count) throws IOException {
        // Without gatt, the inherited stream read serves the classic socket.
        if (gatt == null) {
            return super.readBytes(buff, offs, count);
        }
        synchronized (this) {
            try {
                // Blocks until a notification or disconnect calls notify. After waking it returns
                // 0 if no longer connected, and otherwise calls itself again, which waits again if
                // the buffer is still empty.
                if (pendingBytes == null || pendingBytes.length <= 0) {
                    this.wait();
                    if (!connected) return 0;
                    return readBytes(buff, offs, count);
                }
                // When more is pending than requested, the first count bytes are returned and the
                // rest kept. Example: 30 pending with count 20 returns 20 and leaves 10. Otherwise
                // everything pending is returned and the buffer emptied, so the result can be
                // smaller than count.
                if (pendingBytes.length > count) {
                    System.arraycopy(pendingBytes, 0, buff, offs, count);
                    pendingBytes = Arrays.copyOfRange(
                            pendingBytes, count, pendingBytes.length);
                    return count;
                }
                System.arraycopy(pendingBytes, 0, buff, offs, pendingBytes.length);
                int len = pendingBytes.length;
                pendingBytes = null;
                return len;
            } catch (InterruptedException e) {
                // An interrupt while waiting is only logged, and the method then returns 0.
                e.printStackTrace();
            }
        }
        return 0;
    }
    
    
}

package com.prideza.sdk2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.PrinterState;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Main interaction with the printer.
 */
public class Printer {
    /**
     * Listeners registered by the application and shared by every Printer. Because this is a set,
     * adding the same listener twice still gives one callback per event.
     */
    private static final Set<ConnectionListener> connectionListenerList = new HashSet<>();
    private static final String TAG = "Printer";
    /**
     * Holds every Printer from its first successful connect until it is finally reported
     * disconnected. A successful reconnect does not add it a second time.
     */
    private static final List<Printer> connectedPrinters = new ArrayList<>();

    /**
     * Disconnected
     */
    private static final int STATE_DISCONNECTED = 0;
    /**
     * Connecting
     */
    private static final int STATE_CONNECTING = 1;
    /**
     * Re-Connecting
     */
    private static final int STATE_RE_CONNECTING = 2;
    /**
     * Connected
     */
    private static final int STATE_CONNECTED = 3;
    /**
     * Disconnecting
     */
    private static final int STATE_DISCONNECTING = 4;
    private final Context context;
    private boolean autoReconnect = false;
    private int autoReconnectCount = 3;
    private int mState = STATE_DISCONNECTED;
    private PrinterReadDataListener printerReadDataListener;
    /**
     * Drives the connection state machine from transport callbacks, with mState choosing the path.
     * A first connect reports to the application listeners. Results during STATE_RE_CONNECTING are
     * handled here without telling them, until the retries succeed or run out.
     */
    private final ConnectionListenerInternal connectionListener = new ConnectionListenerInternal() {
        // Counts reopen attempts since the last successful connect. Only onPrinterConnected resets
        // it, so all retries after one drop share it.
        private int reconnectRetryCount = 0;

        @Override
        public void onPrinterConnected() {
            reconnectRetryCount = 0;
            // After a reconnect, the response listener, the entry in connectedPrinters and the
            // connected callback are still in place from the first connect, so only the state is
            // restored. Repeating the add below would put this Printer in the list twice.
            if (mState != STATE_RE_CONNECTING) {
                setConnectState(STATE_CONNECTED);
                Logger.debug("connected " + printerDevice.getPrinterName());
                // Incoming bytes go to whichever read listener is set when they arrive, so
                // setPrinterReadDataListener may be called before or after connecting.
                connection.setResponseListener(new PrinterResponse<byte[]>() {
                    @Override
                    public void onPrinterResponse(byte[] data) {
                        if (printerReadDataListener != null) {
                            printerReadDataListener.onReadPrinterData(Printer.this, data);
                        }
                    }
                });
                connectedPrinters.add(Printer.this);
                if (!connectionListenerList.isEmpty())
                    TaskExecutor.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Iterates a snapshot, so a listener that adds or removes listeners
                            // inside its callback does not break the loop with a
                            // ConcurrentModificationException. Callbacks run on the UI thread.
                            for (ConnectionListener connectionListener : connectionListenerList.toArray(new ConnectionListener[0])) {
                                connectionListener.onPrinterConnected(Printer.this);
                            }
                        }
                    });
            } else {
                setConnectState(STATE_CONNECTED);
            }
        }

        @Override
        public void onPrinterConnectFail() {
            // A failed reopen while reconnecting tries again while attempts remain. When they run
            // out, onPrinterDisconnect runs with mState still STATE_RE_CONNECTING and takes its
            // final branch, so the application sees onPrinterDisconnect rather than
            // onPrinterConnectFail.
            if (mState == STATE_RE_CONNECTING) {
                if (autoReconnect && autoReconnectCount > reconnectRetryCount && connection != null) {
                    reconnectRetryCount++;
                    connection.open();
                } else {
                    onPrinterDisconnect();
                }
            } else {
                // A first attempt that fails was never added to connectedPrinters, so nothing is
                // removed here.
                setConnectState(STATE_DISCONNECTED);
                if (!connectionListenerList.isEmpty())
                    TaskExecutor.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (ConnectionListener connectionListener : connectionListenerList.toArray(new ConnectionListener[0])) {
                                connectionListener.onPrinterConnectFail(Printer.this);
                            }
                        }
                    });
            }
        }

        @Override
        public void onPrinterDisconnect() {
            // Only a drop from STATE_CONNECTED starts reconnecting. With autoReconnectCount 3 the
            // printer gets three reopen attempts, with the counter at 1, 2 and 3. After the third
            // failure, 3 > 3 is false and the disconnect is reported. A count of 0 or less never
            // reconnects.
            if (mState == STATE_CONNECTED && autoReconnect && autoReconnectCount > reconnectRetryCount && connection != null) {
                setConnectState(STATE_RE_CONNECTING);
                reconnectRetryCount++;
                connection.open();
            } else {
                // Final disconnect. The read path is detached and this Printer leaves
                // connectedPrinters before the application callbacks are posted.
                setConnectState(STATE_DISCONNECTED);
                connection.setResponseListener(null);
                connectedPrinters.remove(Printer.this);
                if (!connectionListenerList.isEmpty())
                    TaskExecutor.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (ConnectionListener connectionListener : connectionListenerList.toArray(new ConnectionListener[0])) {
                                connectionListener.onPrinterDisconnect(Printer.this);
                            }
                        }
                    });
            }
        }
    };
    private PrinterDevice printerDevice;
    private PrinterConnection connection;

    /**
     * The context is read from PrinterContentProvider.context, not supplied by the caller, so it
     * is whatever that field holds when the Printer is built.
     */
    public Printer() {
        // get context from content provider
        this.context = PrinterContentProvider.context;
    }

    /**
     * The method to set the printer log record
     *
     * @param logEnable TRUE: Write log records; FALSE: Wont write log records
     * @param logDir    The location where the log is saved
     */
    public static void setLogEnable(boolean logEnable, @Nullable File logDir) {
        Logger.setEnabled(logEnable, logDir);
    }

    /**
     * Gets a connected printer.
     *
     * @return Connected printer list
     */
    public static List<Printer> getConnectedPrinters() {
        // Returns the shared list itself, not a copy, so changes the caller makes affect it.
        return connectedPrinters;
    }

    /**
     * Adds the printer connection listener.
     *
     * @param connectionListener ConnectionListener
     */
    public static void addConnectionListener(@Nullable ConnectionListener connectionListener) {
        if (connectionListener != null) {
            connectionListenerList.add(connectionListener);
        }
    }

    /**
     * Removes the printer connection listener.
     *
     * @param connectionListener ConnectionListener
     */
    public static void removeConnectionListener(@Nullable ConnectionListener connectionListener) {
        if (connectionListener != null) {
            try {
                connectionListenerList.remove(connectionListener);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * Removes all listeners (except Internal listeners) from the printer connection listener list.
     */
    public static void removeAllConnectionListener() {
        // The internal listener is a field of each Printer and is not in this set, so state
        // tracking keeps working after clearing.
        connectionListenerList.clear();
    }

    /**
     * The method to connect a printer.
     *
     * @param printerDevice  Printer
     */
    public static void connect(@NonNull PrinterDevice printerDevice) {
        // Each call builds a new Printer. The caller gets it back only through ConnectionListener
        // callbacks or getConnectedPrinters().
        Printer printer = new Printer();
        Context context = printer.context;
        printer.printerDevice = printerDevice;
        // The transport is chosen from the concrete device class. The device object stays on the
        // Printer as printerDevice.
        if (printerDevice instanceof BluetoothPrinterDevice) {
            Logger.info(TAG, "connectByBlueTooth " + printerDevice.getPrinterName());
            printer.connect(new BluetoothConnection(context, ((BluetoothPrinterDevice) printerDevice).getBluetoothDevice().getAddress(), printer.connectionListener));
        } else if (printerDevice instanceof UsbPrinterDevice) {
            Logger.info(TAG, "connectByUsb " + printerDevice.getPrinterName());
            printer.connect(new UsbConnection(context, ((UsbPrinterDevice) printerDevice).getUsbDevice(), printer.connectionListener));
        } else if (printerDevice instanceof UsbAccessoryPrinterDevice) {
            Logger.info(TAG, "connectByUsb " + printerDevice.getPrinterName());
            printer.connect(new UsbAccessoryConnection(context, ((UsbAccessoryPrinterDevice) printerDevice).getUsbAccessory(), printer.connectionListener));
        } else if (printerDevice instanceof WifiPrinterDevice) {
            WifiPrinterDevice wifiPrinterDevice = (WifiPrinterDevice) printerDevice;
            Logger.info(TAG, "connectByTcp " + wifiPrinterDevice.getIp() + ":" + wifiPrinterDevice.getPort());
            printer.connect(new TcpConnection(context, wifiPrinterDevice.getIp(), wifiPrinterDevice.getPort(), printer.connectionListener));
        } else if (printerDevice instanceof SerialPortPrinterDevice) {
            SerialPortPrinterDevice serialPortPrinterDevice = (SerialPortPrinterDevice) printerDevice;
            Logger.info(TAG, "connectBySerial " + serialPortPrinterDevice.getPath() + "  " + serialPortPrinterDevice.getBaudRate());
            printer.connect(new SerialPortConnection(context, serialPortPrinterDevice.getPath(), serialPortPrinterDevice.getBaudRate(), printer.connectionListener));
        } else {
            // An unsupported device type goes through the normal failure path, so listeners
            // receive onPrinterConnectFail for this new Printer.
            Logger.error(TAG, "invalid device");
            printer.connectionListener.onPrinterConnectFail();
        }
    }

    private synchronized void connect(@Nullable PrinterConnection connection) {
        if (connection == null) {
            Logger.warn("Printer Connection is null.");
            connectionListener.onPrinterConnectFail();
            return;
        }
        // Each refusal below is reported as a connect failure and leaves this.connection
        // unchanged.
        if (connection.isConnected()) {
            Logger.debug("Printer is already connected, cancel connect.");
            connectionListener.onPrinterConnectFail();
            return;
        }
        if (connectedPrinters.contains(this)) {
            Logger.debug(String.format(Locale.US, "This printer (%s) is already connected.", printerDevice.getPrinterName()));
            connectionListener.onPrinterConnectFail();
            return;
        }
        try {
            Logger.info(TAG, "connect");
            // STATE_CONNECTING is set before open(), so the result callback takes the
            // first-connect path, not the reconnect path.
            setConnectState(STATE_CONNECTING);
            // Assigned before open() because the callbacks, including reconnect attempts, call
            // open() and setResponseListener on this field.
            this.connection = connection;
            connection.open();
        } catch (Exception e) {
            Logger.error(TAG, e);
            connectionListener.onPrinterConnectFail();
            setConnectState(STATE_DISCONNECTED);
        }
    }

    private void setConnectState(int state) {
        mState = state;
        Logger.debug("STATE = " + state);
    }

    /**
     * The method to set the printer network information over TCP (port 9100).
     *
     * @param ip      The original printer IP address
     * @param newIp   New IP address, need to set if not empty
     * @param gateway The address to set gateway
     * @param netmask The address to set netmask
     */
    public static void setPrinterNetwork(String ip, String newIp, String gateway, String netmask, PrinterResponse<Boolean> callback) {
        // With no IP the method returns at once and the callback is never invoked.
        if (ip == null || ip.isEmpty()) {
            return;
        }
        TaskExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                // Settings go over a TCP socket to port 9100 of the current address. One packet is
                // sent per non-empty field, in the order new IP, gateway, netmask.
                TcpSocketClient connection = new TcpSocketClient(ip, 9100);
                if (connection.open(null)) {
                    try {
                        // The new IP is sent only when it differs from the current one.
                        if (!TextUtils.isEmpty(newIp) && !ip.equals(newIp)) {//set new ip address
                            connection.write(PacketHeaders.buildHeaderP(newIp));
                        }
                        if (!TextUtils.isEmpty(gateway)) {
                            connection.write(PacketHeaders.buildHeaderF(gateway));
                        }
                        if (!TextUtils.isEmpty(netmask)) {
                            connection.write(PacketHeaders.buildHeaderE(netmask));
                        }
                        // result becomes true only if every write finished without an exception. A
                        // failed open leaves it false.
                        result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        connection.close();
                    }
                } else {
                    Logger.warn("error connect " + ip + ":" + 9100);
                }
                // The callback runs on the background thread, not the UI thread.
                if (callback != null) {
                    callback.onPrinterResponse(result);
                }
            }
        });
    }

    /**
     * The method to set the printer network information through UDP broadcast.
     *
     * @param mac     The MAC address of the printer
     * @param ip      The address to set IP
     * @param gateway The address to set gateway
     * @param netmask The address to set netmask
     */
    public static void setPrinterNetworkUdp(String mac, String ip, String gateway, String netmask) {
        TaskExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    UdpConnection udp = new UdpConnection();
                    if (!TextUtils.isEmpty(ip)) {
                        udp.write("255.255.255.255", 3000, new SetIpGpiCmd(mac, ip).getBytes());
                    }
                    if (!TextUtils.isEmpty(gateway)) {
                        udp.write("255.255.255.255", 3000, new NetworkSettingCommand(mac, gateway).getBytes());
                    }
                    if (!TextUtils.isEmpty(netmask)) {
                        udp.write("255.255.255.255", 3000, new SetIpGpsCmd(mac, netmask).getBytes());
                    }
                    udp.write("255.255.255.255", 3000, new UdpRebootPacket(mac).getBytes());
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    /**
     * The method to set the printer network dhcp through UDP broadcast.
     *
     * @param mac         The MAC address of the printer
     * @param enableDHCP  Set whether to enable DHCP
     * @param DHCPTimeOut Set DHCP timeout
     */
    public static void setPrinterNetworkDhcp(String mac, boolean enableDHCP, int DHCPTimeOut) {
        TaskExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    UdpConnection udp = new UdpConnection();
                    udp.write("255.255.255.255", 3000, new DeviceFlagCommand(mac, enableDHCP).getBytes());
                    // The timeout is cast to one byte, keeping the low 8 bits. For example, 300 is
                    // sent as 44, and 200 as the signed byte -56.
                    udp.write("255.255.255.255", 3000, new DeviceValueCommand(mac, (byte) DHCPTimeOut).getBytes());
                    // As in setPrinterNetworkUdp, the reboot packet follows the settings.
                    udp.write("255.255.255.255", 3000, new UdpRebootPacket(mac).getBytes());
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    /**
     * The method to restart printer by udp.
     *
     * @param mac The MAC of the printer to be restarted
     */
    public static void setPrinterRebootUdp(String mac) {
        TaskExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    new UdpConnection().write("255.255.255.255", 3000, new UdpRebootPacket(mac).getBytes());
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    /**
     * The method to set whether to automatically connect
     *
     * @param autoConnect      Whether to enable automatic reconnection
     * @param autoConnectCount Automatically connect count
     */
    public void setAutoReConnect(boolean autoConnect, int autoConnectCount) {
        // autoConnectCount is the number of reopen attempts per drop. A value of 0 or less
        // disables reconnecting even when autoConnect is true. Both values are read when a
        // disconnect happens, so they can be changed while connected.
        this.autoReconnect = autoConnect;
        this.autoReconnectCount = autoConnectCount;
    }

    /**
     * Check printer is connected
     *
     * @return TRUE: Connected; FALSE: Disconnect
     */
    public boolean isConnected() {
        // Reflects the transport, not mState, so during a reconnect this returns whatever the
        // connection reports.
        return connection != null && connection.isConnected();
    }

    /**
     * Check whether the given printer device is among the connected printers
     *
     * @param printerDevice The printer device to check
     * @return TRUE: Connected; FALSE: Disconnect
     */
    public boolean isConnected(PrinterDevice printerDevice) {
        // Matches on concrete device class plus a transport key: Bluetooth address, USB device
        // name, accessory toString(), serial path, or IP plus port. It reads only the shared list,
        // not this Printer's own device.
        for (Printer connectedPrinter : connectedPrinters) {
            if (printerDevice.getClass() == connectedPrinter.getPrinterDevice().getClass()) {
                if (printerDevice instanceof BluetoothPrinterDevice) {
                    if (((BluetoothPrinterDevice) printerDevice).getBluetoothDevice().getAddress().equals(((BluetoothPrinterDevice) connectedPrinter.getPrinterDevice()).getBluetoothDevice().getAddress())) {
                        return true;
                    }
                } else if (printerDevice instanceof UsbPrinterDevice) {
                    if (((UsbPrinterDevice) printerDevice).getUsbDevice().getDeviceName().equals(((UsbPrinterDevice) connectedPrinter.getPrinterDevice()).getUsbDevice().getDeviceName())) {
                        return true;
                    }
                } else if (printerDevice instanceof UsbAccessoryPrinterDevice) {
                    if (((UsbAccessoryPrinterDevice) printerDevice).getUsbAccessory().toString().equals(((UsbAccessoryPrinterDevice) connectedPrinter.getPrinterDevice()).getUsbAccessory().toString())) {
                        return true;
                    }
                } else if (printerDevice instanceof SerialPortPrinterDevice) {
                    if (((SerialPortPrinterDevice) printerDevice).getPath().equals(((SerialPortPrinterDevice) connectedPrinter.getPrinterDevice()).getPath())) {
                        return true;
                    }
                } else if (printerDevice instanceof WifiPrinterDevice) {
                    WifiPrinterDevice wifiPrinterDevice = (WifiPrinterDevice) printerDevice;
                    if (wifiPrinterDevice.getIp().equals(((WifiPrinterDevice) connectedPrinter.getPrinterDevice()).getIp()) && wifiPrinterDevice.getPort() == ((WifiPrinterDevice) connectedPrinter.getPrinterDevice()).getPort()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Disconnect printer
     */
    public void disconnect() {
        if (isConnected()) {
            Logger.debug("Manual disconnect printer.");
            connection.close();
        }
    }

    /**
     * Get connection type
     *
     * @return The connection type
     */
    @Nullable
    public ConnectType getConnectType() {
        if (isConnected()) {
            return connection.getConnectType();
        } else {
            return null;
        }
    }

    /**
     * Print raw data
     *
     * @param data Data to print out
     * @throws IOException if the printer is not connected
     */
    public void print(@Nullable byte[] data) throws IOException {
        // Null or empty data returns quietly, even when disconnected. Only non-empty data on a
        // closed connection throws.
        if (data == null || data.length == 0) {
            return;
        }
        if (isConnected()) {
            connection.write(data);
        } else {
            throw new IOException("Printer not connected");
        }
    }

    /**
     * Print raw data and listener printer reply
     *
     * @param data             Data to print out
     * @param printerResponse the response listener of the printer
     * @throws IOException if the printer is not connected
     */
    public void print(@Nullable byte[] data, @Nullable PrinterResponse<byte[]> printerResponse) throws IOException {
        // Waits for the reply with a timeout of 500.
        print(data, 500, printerResponse);
    }

    /**
     * Print raw data and listener printer reply.
     *
     * @param data            Data to print out
     * @param timeout         timeout value
     * @param printerResponse the response listener of the printer
     * @throws IOException if the printer is not connected
     */
    public void print(@Nullable byte[] data, int timeout, @Nullable PrinterResponse<byte[]> printerResponse) throws IOException {
        print(data, timeout, false, printerResponse);
    }

    /**
     * Print raw data and listener printer reply.
     *
     * @param data            Data to print out
     * @param timeout         timeout value
     * @param waitFree        wait flag passed on with the print data
     * @param printerResponse the response listener of the printer
     * @throws IOException if the printer is not connected
     */
    public void print(@Nullable byte[] data, int timeout, boolean waitFree, @Nullable PrinterResponse<byte[]> printerResponse) throws IOException {
        // Empty data answers the callback with null at once, on the caller's thread, without
        // checking the connection.
        if (data == null || data.length == 0) {
            if (printerResponse != null) {
                printerResponse.onPrinterResponse(null);
            }
            return;
        }
        if (isConnected()) {
            // The data, timeout and waitFree travel together as one RawPrintData, and the reply
            // comes back through connection.send.
            connection.send(new RawPrintData(data, timeout, waitFree), printerResponse);
        } else {
            throw new IOException("Printer not connected");
        }
    }

    /**
     * The method to print the bitmap.
     *
     * @param bitmap The bitmap to print
     * @param copies Print count
     * @return The CMD data is converted from bitmap
     * @throws IOException if the printer is not connected
     */
    public byte[] print(@Nullable Bitmap bitmap, int copies, @Nullable PrinterConfig config) throws IOException {
        // An unusable bitmap returns null without checking the connection. A null config means the
        // PrinterConfig defaults.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            return null;
        }
        if (config == null) {
            config = new PrinterConfig();
        }
        if (isConnected()) {
            List<Cmd> cmdList = BitmapCommandBuilder.build(config, bitmap, copies);
            StringBuilder stringBuilder = new StringBuilder();
            // Commands are sent one at a time in build order. Only those that sendBytes accepted
            // go into the returned bytes.
            for (Cmd cmd : cmdList) {
                byte[] data = cmd.getBytes();
                if (connection.sendBytes(data)) {
                    stringBuilder.append(new String(data));
                }
            }
            return stringBuilder.toString().getBytes();
        } else {
            throw new IOException("Printer not connected");
        }
    }

    /**
     * Sets the listener for data read from the printer.
     *
     * @param printerReadDataListener the Listener will be called if a message is received from the printer
     */
    public void setPrinterReadDataListener(@Nullable PrinterReadDataListener printerReadDataListener) {
        this.printerReadDataListener = printerReadDataListener;
    }

    /**
     * The method to print the self test page of the printer.
     *
     * @param instruction Printer Command Set
     */
    public void printSelfTestPage(@NonNull Instruction instruction) {
        try {
            // Failures, including not being connected, are only logged.
            print(new SelfTestCommand(instruction).getBytes(), null);
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * The method to query printer status.
     *
     * @param instruction    Printer Command Set
     * @param timeout        timeout value (not used; the default print timeout applies)
     * @param printerReponse the response listener of the printer
     */
    public void getPrinterStatus(@NonNull Instruction instruction, int timeout, @NonNull PrinterResponse<PrinterState> printerReponse) {
        // The timeout argument is not forwarded. The callback gets null when disconnected, or when
        // the reply is missing or cannot be parsed. If print throws, the callback is never called.
        if (isConnected()) {
            try {
                print(new StatusCommand(instruction).getBytes(), new PrinterResponse<byte[]>() {
                    @Override
                    public void onPrinterResponse(byte[] data) {
                        PrinterState printerState = StatusCommand.parse(data, instruction);
                        if (data != null && printerState != null) {
                            printerReponse.onPrinterResponse(printerState);
                        } else {
                            printerReponse.onPrinterResponse(null);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            printerReponse.onPrinterResponse(null);
        }
    }

    /**
     * The method to query printer status.
     *
     * @param instruction    Printer Command Set
     * @param printerReponse the response listener of the printer
     */
    public void getPrinterStatus(@NonNull Instruction instruction, @NonNull PrinterResponse<PrinterState> printerReponse) {
        getPrinterStatus(instruction, 500, printerReponse);
    }

    /**
     * The method to query the printer model.
     *
     * @param instruction    Printer Command Set
     * @param printerReponse the response listener of the printer
     */
    public void getPrinterModel(@NonNull Instruction instruction, @NonNull PrinterResponse<String> printerReponse) {
        // Unlike the single-argument overload, this one does not answer when disconnected or when
        // the reply is null.
        if (isConnected() && printerReponse != null) {
            try {
                print(new ModelCommand(instruction).getBytes(), new PrinterResponse<byte[]>() {
                    @Override
                    public void onPrinterResponse(byte[] data) {
                        if (data != null) {
                            printerReponse.onPrinterResponse(new String(data));
                        }
                    }
                });
            } catch (IOException e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * The method to query the printer model.
     *
     * @param printerReponse the response listener of the printer
     */
    public void getPrinterModel(@NonNull PrinterResponse<String> printerReponse) {
        // Probes without knowing the command set. The first non-null reply wins. No reply, an
        // interruption or no connection yields "". The answer arrives on the background thread,
        // except in the disconnected case, which answers on the caller's thread.
        if (isConnected()) {
            TaskExecutor.runInBackground(new Runnable() {
                private String model;

                @Override
                public void run() {
                    try {
                        PrinterResponse listener = new PrinterResponse<byte[]>() {
                            @Override
                            public void onPrinterResponse(byte[] data) {
                                if (data != null) {
                                    model = new String(data);
                                }
                            }
                        };
                        ModelCommand modelCommandESC = new ModelCommand(Instruction.ESC);
                        ModelCommand modelCommandTSC = new ModelCommand(Instruction.TSC);
                        // ESC and TSC alternate, three times each, with 550 ms between them, so a
                        // printer that never answers costs about 3.3 s.
                        for (ModelCommand cmd : new ModelCommand[]{modelCommandESC, modelCommandTSC, modelCommandESC, modelCommandTSC, modelCommandESC, modelCommandTSC}) {
                            connection.send(cmd, listener);
                            Thread.sleep(550);
                            if (model != null) {
                                printerReponse.onPrinterResponse(model);
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e);
                    }
                    printerReponse.onPrinterResponse("");
                }
            });
        } else {
            printerReponse.onPrinterResponse("");
        }
    }

    /**
     * The method to get printer Instruction.
     *
     * @param printerResponse the response listener of the printer
     */
    public void getPrinterInstruction(@NonNull PrinterResponse<Instruction> printerResponse) {
        TaskExecutor.runInBackground(new Runnable() {
            // getPrinterStatus ignores this timeout and uses its own. The value here only sets the
            // wait per probe, 200 + 100 = 300 ms, so four unanswered probes take about 1.2 s.
            private final int timeout = 200;
            private final PrinterResponse<PrinterState> statePrinterResponse = new PrinterResponse<PrinterState>() {
                @Override
                public void onPrinterResponse(PrinterState data) {
                    if (data != null) {
                        ok = true;
                    }
                }
            };
            // Written by the status callback and read by the polling loop, hence volatile.
            private volatile boolean ok = false;
            private volatile Instruction inst = null;

            @Override
            public void run() {
                try {
                    Instruction[] types = new Instruction[]{
                            Instruction.ESC,
                            Instruction.TSC,
                            Instruction.CPCL,
                            Instruction.ZPL
                    };
                    // Tried in this order, and the first command set that returns a parsed status
                    // wins. When disconnected, every probe answers null at once, so the result is
                    // null.
                    for (Instruction instruction : types) {
                        getPrinterStatus(instruction, timeout, statePrinterResponse);
                        // wait for auto detect answer or timeout
                        Thread.sleep(timeout + 100);
                        if (ok) {
                            inst = instruction;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // null means no command set answered.
                printerResponse.onPrinterResponse(inst);
            }
        });
    }

    /**
     * @return return connected printer device
     */
    public PrinterDevice getPrinterDevice() {
        // Set when connect() builds the Printer, and kept after disconnect.
        return printerDevice;
    }
}

package com.prideza.sdk2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.command.Cpcl;
import com.prideza.sdk2.command.Esc;
import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.command.Zpl;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.PrinterState;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;
import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * printer
 */
public class Printer {
    
    private static final String TAG = "Printer";
    
    //set of connected printers
    private static final List<Printer> connectedPrinters = new ArrayList<>();
    
    //connection status
    //disconnected
    private static final int STATE_DISCONNECTED = 0;
    //connecting
    private static final int STATE_CONNECTING = 1;
    //connection interruption, automatic reconnection is being attempted to resume connection
    private static final int STATE_RE_CONNECTING = 2;
    //connected
    private static final int STATE_CONNECTED = 3;
    //Disconnecting
    private static final int STATE_DISCONNECTING = 4;
    
    private final Context context;
    //Connection information management of printers
    private PrinterConnection connection;
    
    private PrinterDevice printerDevice;
    
    private boolean autoReconnect = false;
    private int autoReconnectCount = 3;
    
    private int mState = STATE_DISCONNECTED;
    
    //printer response data monitor
    private PrinterReadDataListener printerReadDataListener;
    
    private Instruction cmdSetType = Instruction.UNKNOWN;
    
    
    private final ConnectionListenerInternal connectionListener = new ConnectionListenerInternal() {
        
        // Counts reconnect attempts since the last successful connection. The drop in
        // onPrinterDisconnect and the retries in onPrinterConnectFail share it, and only
        // onPrinterConnected resets it.
        private int reconnectRetryCount = 0;
        
        @Override
        public void onPrinterConnected() {
            reconnectRetryCount = 0;
            // Only the state tells a reconnect apart. A reconnect keeps the response forwarder and
            // the connectedPrinters entry from the first connection and notifies no listener, so
            // listeners see one onPrinterConnected per connection.
            if (mState != STATE_RE_CONNECTING) { //first connection
                setConnectState(STATE_CONNECTED);
                KLog.i("connected " + printerDevice.getPrinterName());
                
                // Installed only on the first connection. Each reply goes to whichever
                // printerReadDataListener is set when it arrives.
                connection.setResponseListener(new PrinterResponse<byte[]>() {
                    @Override
                    public void onPrinterResponse(byte[] response) {
                        if (printerReadDataListener != null) {
                            printerReadDataListener.onReadPrinterData(Printer.this, response);
                        }
                    }
                });
                
                
                connectedPrinters.add(Printer.this);
                
                //onPrinterConnected
                if (!connectionListenerList.isEmpty()) {
                    ThreadPool.onMainScheduler(new Runnable() {
                        @Override
                        public void run() {
                            // Iterating over a copy lets a listener add or remove listeners during
                            // its callback without breaking the loop. Callbacks run on the main
                            // scheduler, not on the calling thread.
                            for (ConnectionListener listener : connectionListenerList.toArray(new ConnectionListener[0])) {
                                listener.onPrinterConnected(Printer.this);
                            }
                            
                        }
                    });
                }
                
            } else {
                //Reconnection occurred, restored automatically
                
                setConnectState(STATE_CONNECTED);
                
                
            }
        }
        
        @Override
        public void onPrinterConnectFail() {
            // While reconnecting, a failed attempt starts another one through resetIoError until
            // the retry count reaches autoReconnectCount. Then onPrinterDisconnect runs; as the
            // state is not STATE_CONNECTED it tears down and notifies listeners of a disconnect,
            // not of a connect failure.
            if (mState == STATE_RE_CONNECTING) {
                if (autoReconnect && (autoReconnectCount > reconnectRetryCount) && connection != null) {
                    reconnectRetryCount++;
                    connection.resetIoError();
                } else {
                    onPrinterDisconnect();
                }
            } else {
                setConnectState(STATE_DISCONNECTED);
                
                //onPrinterConnectFail
                if (!connectionListenerList.isEmpty()) {
                    ThreadPool.onMainScheduler(new Runnable() {
                        @Override
                        public void run() {
                            for (ConnectionListener listener : connectionListenerList.toArray(new ConnectionListener[0])) {
                                listener.onPrinterConnectFail(Printer.this);
                            }
                        }
                    });
                }
            }
        }
        
        @Override
        public void onPrinterDisconnect() {
            // Only a drop from the connected state, while the connection reports an I/O error,
            // starts a reconnect. A disconnect in any other state, or with retries used up, goes
            // straight to the teardown below. Example with autoReconnectCount 3: the drop uses
            // attempt 1, two failed retries in onPrinterConnectFail use attempts 2 and 3, and the
            // third failure tears down, so three attempts in all.
            if (mState == STATE_CONNECTED) {
                //accidental disconnect
                if (autoReconnect && autoReconnectCount > reconnectRetryCount && connection != null && connection.isIoError()) {
                    setConnectState(STATE_RE_CONNECTING);
                    reconnectRetryCount++;
                    connection.resetIoError();
                    return;
                }
            }
            
            //disconnect
            setConnectState(STATE_DISCONNECTED);
            
            // Stops forwarding printer data to printerReadDataListener once disconnected.
            connection.setResponseListener(null);
            
            connectedPrinters.remove(Printer.this);
            
            //onPrinterDisconnect
            if (!connectionListenerList.isEmpty()) {
                ThreadPool.onMainScheduler(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectionListener listener : connectionListenerList.toArray(new ConnectionListener[0])) {
                            listener.onPrinterDisconnect(Printer.this);
                        }
                    }
                });
            }
        }
    };
    
    //monitor set
    private static final Set<ConnectionListener> connectionListenerList = new HashSet<>();
    
    /**
     * Set KLog print enable
     *
     * @param logEnable is enable
     * @param file      log file path
     */
    public static void setLogEnable(boolean logEnable, @Nullable File file) {
        //set KLog print enable
        KLog.init(logEnable, file);
    }
    
    /**
     * Get a list of connected printers
     *
     * @return list of connected printers
     */
    public static List<Printer> getConnectedPrinters() {
        // Returns the live static list, not a copy. A Printer is in it from its first
        // onPrinterConnected until teardown, and a reconnect does not add it again.
        return connectedPrinters;
    }
    
    /**
     * Add monitor
     *
     * @param connectionListener listen for connection status
     */
    public static void addConnectionListener(@Nullable ConnectionListener connectionListener) {
        if (connectionListener != null) {
            // The set is static, so a listener hears about every Printer. Adding the same listener
            // twice keeps one entry.
            connectionListenerList.add(connectionListener);
        }
    }
    
    /**
     * Removing monitor
     *
     * @param connectionListener listen for connection status
     */
    public static void removeConnectionListener(@Nullable ConnectionListener connectionListener) {
        if (connectionListener != null) {
            try {
                connectionListenerList.remove(connectionListener);
            } catch (Exception e) {
                KLog.e(TAG, e);
            }
        }
    }
    
    /**
     * Remove all global connection status listeners
     */
    public static void removeAllConnectionListener() {
        connectionListenerList.clear();
    }
    
    public Printer() {
        context = PrinterContentProvider.context;
    }
    
    /**
     * Connect to a printer
     *
     * @param device printer device
     */
    public static void connect(@NonNull PrinterDevice device) {
        // Each call makes a new Printer and does not return it. Callers get it through the
        // ConnectionListener callbacks or getConnectedPrinters.
        Printer printer = new Printer();
        Context context = printer.context;
        printer.printerDevice = device;
        
        if (device instanceof BluetoothPrinterDevice) {
            KLog.i(TAG, "connectByBlueTooth " + device.getPrinterName());
            printer.connect(new BluetoothConnection(context, ((BluetoothPrinterDevice) device).getBluetoothDevice().getAddress(), printer.connectionListener));
            
        } else if (device instanceof UsbPrinterDevice) {
            KLog.i(TAG, "connectByUsb " + device.getPrinterName());
            printer.connect(new UsbPrinterConnection(context, ((UsbPrinterDevice) device).getUsbDevice(), printer.connectionListener));
            
        } else if (device instanceof UsbAccessoryPrinterDevice) {
            KLog.i(TAG, "connectByUsb " + device.getPrinterName());
            printer.connect(new UsbAccessoryConnection(context, ((UsbAccessoryPrinterDevice) device).getUsbAccessory(), printer.connectionListener));
        } else if (device instanceof WifiPrinterDevice) {
            WifiPrinterDevice wifiDevice = (WifiPrinterDevice) device;
            KLog.i(TAG, "connectByTcp " + wifiDevice.getIp() + ":" + wifiDevice.getPort());
            
            printer.connect(new WifiConnection(context, wifiDevice.getIp(), wifiDevice.getPort(), printer.connectionListener));
        } else if (device instanceof SerialPortPrinterDevice) {
            SerialPortPrinterDevice serialPortPrinterDevice = (SerialPortPrinterDevice) device;
            KLog.i(TAG, "connectBySerial " + serialPortPrinterDevice.getPath() + "  " + serialPortPrinterDevice.getBaudRate());
            printer.connect(new SerialPortConnection(context, serialPortPrinterDevice.getPath(), serialPortPrinterDevice.getBaudRate(), printer.connectionListener));
        } else {
            KLog.e(TAG, "invalid device");
            // An unknown device type reaches the listeners as a connect failure, and the state
            // stays disconnected.
            printer.connectionListener.onPrinterConnectFail();
        }
    }
    
    
    /**
     * After creating a connection object, set it
     *
     * @param connection Connection information for printer
     */
    private synchronized void connect(@Nullable PrinterConnection connection) {
        if (connection == null) {
            KLog.e("Printer Connection is null.");
            this.connectionListener.onPrinterConnectFail();
            return;
        }
        
        // Each rejection reports a connect failure while the state is not reconnecting, so
        // listeners get onPrinterConnectFail and no retry starts.
        if (connection.isConnected()) {
            KLog.i("Printer is already connected, cancel connect.");
            this.connectionListener.onPrinterConnectFail();
            return;
        }
        
        if (connectedPrinters.contains(Printer.this)) {
            KLog.i(String.format(Locale.US, "This printer (%s) is already connected.", printerDevice.getPrinterName()));
            this.connectionListener.onPrinterConnectFail();
            return;
        }
        
        try {
            KLog.i(TAG, "connect");
            setConnectState(STATE_CONNECTING);
            
            //Record the connection object
            this.connection = connection;
            
            //start connecting
            connection.resetIoError();
            
        } catch (Exception ex) {
            KLog.e(TAG, ex);
            
            // The state is still STATE_CONNECTING here, so the failure takes the
            // listener-notifying branch, not the retry branch.
            this.connectionListener.onPrinterConnectFail();
            setConnectState(STATE_DISCONNECTED);
        }
    }
    
    private void setConnectState(int state) {
        mState = state;
        KLog.i("STATE = " + state);
    }
    
    /**
     * Manually set the printer to have a Wi-Fi connection via TCP
     *
     * @param ip         printer ip
     * @param newIp      new printer ip， sets up, empty doesn't
     * @param gateway    gateway, sets up, empty doesn't
     * @param subnetMask subnet mask, sets up, empty doesn't
     * @param callback   setup result
     */
    public static void setPrinterNetwork(String ip, String newIp, String gateway,
                                         String subnetMask, PrinterResponse<Boolean> callback) {
        // A null or empty ip returns without calling the callback.
        if (ip == null || ip.isEmpty()) {
            return;
        }
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                boolean connectResult = false;
                // Settings go over TCP to the fixed port 9100. newIp is sent only when it differs
                // from ip.
                TcpClient tcpSocket = new TcpClient(ip, 9100);
                if (tcpSocket.connect(null)) {
                    try {
                        if (!TextUtils.isEmpty(newIp) && !ip.equals(newIp))
                            //send the ip address command
                            tcpSocket.write(ProtocolCommands.versionCommandP(newIp));
                        
                        if (!TextUtils.isEmpty(gateway))
                            //send the gateway command
                            tcpSocket.write(ProtocolCommands.versionCommandF(gateway));
                        
                        if (!TextUtils.isEmpty(subnetMask))
                            //send the subnet mask command
                            tcpSocket.write(ProtocolCommands.versionCommandE(subnetMask));
                        // true only means every write finished without an exception. The callback
                        // runs on the pool thread, with false when the connect or a write fails.
                        connectResult = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        tcpSocket.close();
                    }
                } else {
                    KLog.e("error connect " + ip + ":" + 9100);
                }
                if (callback != null)
                    callback.onPrinterResponse(connectResult);
            }
        });
    }
    
    /**
     * Set the printer for use on a Wi-Fi connection via udp
     *
     * @param mac     the printer mac address
     * @param ip      the ip address you want to assign to the printer, sets up, empty does not
     * @param gateway gateway, sets up, empty doesn't
     * @param netmask subnet mask, sets up, empty doesn't
     */
    public static void setPrinterNetworkUdp(String mac, String ip, String gateway, String netmask) {
        // Each setting is broadcast to port 3000 only when non-empty. Failures are only logged,
        // and no result is reported.
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    UdpClient udpClient = new UdpClient();
                    if (!TextUtils.isEmpty(ip))
                        udpClient.send(UdpClient.BROADCAST, 3000, new IpAddressCmdI(mac, ip).getBytes());
                    
                    if (!TextUtils.isEmpty(gateway))
                        udpClient.send(UdpClient.BROADCAST, 3000, new IpAddressCmdW(mac, gateway).getBytes());
                    
                    if (!TextUtils.isEmpty(netmask))
                        udpClient.send(UdpClient.BROADCAST, 3000, new IpAddressCmdS(mac, netmask).getBytes());
                    
                    // Always sent last, after any settings. setPrinterRebootUdp sends this same
                    // packet alone.
                    udpClient.send(UdpClient.BROADCAST, 3000, new MacAddressCmd(mac).getBytes());
                } catch (Exception e) {
                    KLog.e(TAG, e);
                }
            }
        });
    }
    
    /**
     * Set the printer to use DHCP for TCP/IP address assignment
     *
     * @param mac         printer mac address
     * @param enableDHCP  enable DHCP
     * @param dhcpTimeout DHCP timeout
     */
    public static void setPrinterNetworkDhcp(String mac, boolean enableDHCP, int dhcpTimeout) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    UdpClient udpClient = new UdpClient();
                    udpClient.send(UdpClient.BROADCAST, 3000, new MacFlagCmd(mac, enableDHCP).getBytes());
                    // The timeout is cut to its low 8 bits, so 300 is sent as 44.
                    udpClient.send(UdpClient.BROADCAST, 3000, new MacNumberCmd(mac, (byte) dhcpTimeout).getBytes());
                    udpClient.send(UdpClient.BROADCAST, 3000, new MacAddressCmd(mac).getBytes());
                } catch (Exception e) {
                    KLog.e(TAG, e);
                }
            }
        });
    }
    
    
    /**
     * Restart the printer via udp
     *
     * @param mac printer mac address
     */
    public static void setPrinterRebootUdp(String mac) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    UdpClient udpClient = new UdpClient();
                    udpClient.send(UdpClient.BROADCAST, 3000, new MacAddressCmd(mac).getBytes());
                } catch (Exception e) {
                    KLog.e(TAG, e);
                }
            }
        });
    }
    
    /**
     * Tries the commands one at a time, sending the next only after the previous reply has
     * arrived. A non-null reply fixes the type by its index and a null reply moves on. Running
     * past the last index sets UNKNOWN and reports -1.
     */
    private void recCmdSet(final List<byte[]> commands, final int which, RecognizeCmdSetCallback callback) {
        if (which >= commands.size()) {
            setCmdSetType(-1);
            if (callback != null) {
                callback.recognize(-1);
            }
            return;
        }
        try {
            print(commands.get(which), response -> {
                if (response != null) {
                    setCmdSetType(which);
                    if (callback != null) {
                        callback.recognize(which);
                    }
                } else {
                    recCmdSet(commands, which + 1, callback);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // A printer that is not connected answers nothing, as if every probe went unanswered.
            recCmdSet(commands, commands.size(), callback);
        }
    }
    
    /**
     * Get the current cmd instruction set type
     *
     * @return {@link Instruction#TSC}
     * {@link Instruction#CPCL}
     * {@link Instruction#ESC}
     * {@link Instruction#ZPL}
     */
    public Instruction getCmdSetType() {
        // Stays UNKNOWN until recognizeCmdSet, getPrinterInstruction or a setter sets it.
        return cmdSetType;
    }
    
    public void setCmdSetType(Instruction cmdSetType) {
        this.cmdSetType = cmdSetType;
    }
    
    /**
     * Indexes follow the query order in recognizeCmdSet. Any other value, including the -1 used
     * when nothing answers, gives UNKNOWN.
     */
    public void setCmdSetType(int which) {
        switch (which) {
            case 0:
                this.cmdSetType = Instruction.TSC;
                break;
            case 1:
                this.cmdSetType = Instruction.CPCL;
                break;
            case 2:
                this.cmdSetType = Instruction.ESC;
                break;
            case 3:
                this.cmdSetType = Instruction.ZPL;
                break;
            default:
                this.cmdSetType = Instruction.UNKNOWN;
        }
    }
    
    /**
     * (optional)Identify the instruction set of the connected printer by sending status queries one after another.
     */
    public void recognizeCmdSet(RecognizeCmdSetCallback callback) {
        // The order of this list must match the index mapping in setCmdSetType(int): 0 TSC, 1
        // CPCL, 2 ESC, 3 ZPL.
        List<byte[]> commands = new ArrayList<>();
        commands.add(Tspl.getPrinterStatusBytes());
        commands.add(Cpcl.getPrinterStatusBytes());
        commands.add(Esc.getPrinterStatusBytes());
        commands.add(Zpl.getPrinterStatusBytes());
        recCmdSet(commands, 0, callback);
    }
    
    /**
     * Set whether the printer reconnects automatically after an unexpected disconnect
     *
     * @param autoReconnect      whether to reconnect automatically
     * @param autoConnectedCount number of attempts to automatically reconnect
     */
    public void setAutoReConnect(boolean autoReconnect, int autoConnectedCount) {
        // The count is compared with the retry counter, so 0 or less disables retries even with
        // autoReconnect true.
        this.autoReconnect = autoReconnect;
        autoReconnectCount = autoConnectedCount;
    }
    
    /**
     * Is the printer connected
     *
     * @return true: connected, false: not connected
     */
    public boolean isConnected() {
        // Reflects the connection object, not mState.
        return connection != null && connection.isConnected();
    }
    
    /**
     * Determine if the printer is connected
     */
    public boolean isConnected(PrinterDevice printerDevice1) {
        // Searches every connected Printer, not only this one. A null argument throws
        // NullPointerException.
        for (Printer printer : connectedPrinters) {
            // Classes must match exactly, so a subclass instance never matches its parent type.
            // Each type is compared by its own key: Bluetooth address, USB device name, accessory
            // toString, serial path, or IP together with port.
            if (printerDevice1.getClass() == printer.getPrinterDevice().getClass()) { //same type printer
                if (printerDevice1 instanceof BluetoothPrinterDevice) {
                    BluetoothPrinterDevice device1 = (BluetoothPrinterDevice) printerDevice1;
                    BluetoothPrinterDevice device2 = (BluetoothPrinterDevice) printer.getPrinterDevice();
                    if (device1.getBluetoothDevice().getAddress().equals(device2.getBluetoothDevice().getAddress())) {
                        return true;
                    }
                } else if (printerDevice1 instanceof UsbPrinterDevice) {
                    UsbPrinterDevice device1 = (UsbPrinterDevice) printerDevice1;
                    UsbPrinterDevice device2 = (UsbPrinterDevice) printer.getPrinterDevice();
                    if (device1.getUsbDevice().getDeviceName().equals(device2.getUsbDevice().getDeviceName())) {
                        return true;
                    }
                } else if (printerDevice1 instanceof UsbAccessoryPrinterDevice) {
                    UsbAccessoryPrinterDevice device1 = (UsbAccessoryPrinterDevice) printerDevice1;
                    UsbAccessoryPrinterDevice device2 = (UsbAccessoryPrinterDevice) printer.getPrinterDevice();
                    if (device1.getUsbAccessory().toString().equals(device2.getUsbAccessory().toString())) {
                        return true;
                    }
                } else if (printerDevice1 instanceof SerialPortPrinterDevice) {
                    SerialPortPrinterDevice device1 = (SerialPortPrinterDevice) printerDevice1;
                    SerialPortPrinterDevice device2 = (SerialPortPrinterDevice) printer.getPrinterDevice();
                    if (device1.getPath().equals(device2.getPath())) {
                        return true;
                    }
                } else if (printerDevice1 instanceof WifiPrinterDevice) {
                    WifiPrinterDevice device1 = (WifiPrinterDevice) printerDevice1;
                    WifiPrinterDevice device2 = (WifiPrinterDevice) printer.getPrinterDevice();
                    if (device1.getIp().equals(device2.getIp())) {
                        if (device1.getPort() == device2.getPort()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Disconnect from a printer
     */
    public void disconnect() {
        if (isConnected()) {
            KLog.i("Manual disconnect printer.");
            //disconnect the current connection
            connection.disconnect();
        }
    }
    
    /**
     * Gets the connection type of the printer
     *
     * @return connect type
     */
    @Nullable
    public ConnectType getConnectType() {
        // null whenever no connection is open.
        if (isConnected()) {
            return connection.getConnectType();
        }
        return null;
    }
    
    /**
     * Send without handling the reply
     *
     * @param data data to be send
     * @throws IOException if the printer is not connected
     */
    public void print(@Nullable byte[] data) throws IOException {
        // Null or empty data is ignored before the connection check, so it never throws.
        if (data == null || data.length == 0) {
            return;
        }
        
        //whether it is connected
        if (isConnected()) {
            connection.writeBytes(data);
        } else {
            throw new IOException("Printer not connected");
        }
    }
    
    /**
     * Send and process data callbacks
     *
     * @param data     data to be send
     * @param response printer callback
     * @throws IOException if the printer is not connected
     */
    public void print(@Nullable byte[] data, @Nullable PrinterResponse<byte[]> response) throws IOException {
        // Default validity is 500, with no wait for an acknowledgement.
        print(data, 500, response);
    }
    
    
    /**
     * Send and process data callbacks
     *
     * @param data     data to be send
     * @param validity data validity
     * @param response printer callback
     * @throws IOException if the printer is not connected
     */
    public void print(@Nullable byte[] data, int validity, @Nullable PrinterResponse<byte[]> response) throws IOException {
        print(data, validity, false, response);
    }
    
    
    /**
     * Send and process data callbacks
     *
     * @param data                    data to be send
     * @param validity                data validity
     * @param waitForAcknowledgeCmd   whether to wait for a reply
     * @param response                printer callback
     * @throws IOException if the printer is not connected
     */
    public void print(@Nullable byte[] data, int validity, boolean waitForAcknowledgeCmd, @Nullable PrinterResponse<byte[]> response) throws IOException {
        // Empty data answers null at once, before the connection check, so it never throws.
        if (data == null || data.length == 0) {
            if (response != null) {
                response.onPrinterResponse(null);
            }
            return;
        }
        
        //whether it is connected
        if (isConnected()) {
            connection.sendCommand(new RawCmd(data, validity, waitForAcknowledgeCmd), response);
        } else {
            throw new IOException("Printer not connected");
        }
    }
    
    /**
     * Convert pictures to printer instructions and send
     *
     * @param bitmap       bitmap to be print
     * @param bitmapSetting bitmapSetting
     * @param config        printer config
     * @return command data
     * @throws IOException if the printer is not connected
     */
    public byte[] print(@Nullable Bitmap bitmap, int bitmapSetting,
                        @Nullable PrinterConfig config) throws IOException {
        // An unusable bitmap returns null without touching the connection.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            return null;
        }
        
        if (config == null) {
            config = new PrinterConfig();
        }
        
        //whether it is connected
        if (isConnected()) {
            List<Cmd> cmdList = CommandBuilder.buildCommands(config, bitmap, bitmapSetting);
            BytesWriter print = new BytesWriter(1024);
            for (Cmd cmd : cmdList) {
                byte[] bytes = cmd.getBytes();
                // Only commands the connection accepted go into the returned data.
                if (connection.sendBytes(bytes)) {
                    print.appendBytes(bytes);
                }
            }
            return print.toByteArray();
        } else {
            throw new IOException("Printer not connected");
        }
    }
    
    /**
     * Monitoring the return data of the printer
     *
     * @param readDataListener PrinterReadDataListener
     */
    public void setPrinterReadDataListener(@Nullable PrinterReadDataListener readDataListener) {
        printerReadDataListener = readDataListener;
    }
    
    /**
     * Print the self-test page
     *
     * @param instruction cmd instruction set
     */
    public void printSelfTestPage(@NonNull Instruction instruction) {
        try {
            SelfTestCmd cmd = new SelfTestCmd(instruction);
            // Sent without a reply handler, and a send failure is only logged.
            print(cmd.getBytes(), null);
        } catch (IOException e) {
            KLog.e(TAG, e);
        }
    }
    
    /**
     * Get the printer status
     *
     * @param instruction cmd instruction set
     * @param validity  data validity
     * @param callback  printer status callback
     */
    public void getPrinterStatus(@NonNull Instruction instruction, int validity, @NonNull PrinterResponse<PrinterState> callback) {
        //whether it is connected
        if (isConnected()) {
            try {
                print(new PrinterStatusCmd(instruction).getBytes(), validity, new PrinterResponse<byte[]>() {
                    @Override
                    public void onPrinterResponse(byte[] response) {
                        PrinterState state = PrinterStatusCmd.parseStatus(response, instruction);
                        // null covers both a missing reply and a reply that does not parse as a
                        // state.
                        if (response == null || state == null) {
                            callback.onPrinterResponse(null);
                        } else {
                            callback.onPrinterResponse(state);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Not being connected is reported as a null state, not as an exception.
            callback.onPrinterResponse(null);
        }
    }
    
    
    /**
     * Get the printer status
     *
     * @param instruction cmd instruction set
     * @param callback  printer status callback
     */
    public void getPrinterStatus(@NonNull Instruction instruction, @NonNull PrinterResponse<PrinterState> callback) {
        getPrinterStatus(instruction, 500, callback);
    }
    
    /**
     * Get the printer Model
     *
     * @param instruction cmd instruction set
     * @param callback   printer model callback
     */
    public void getPrinterModel(@NonNull Instruction instruction, @NonNull PrinterResponse<String> callback) {
        // Without a connection, or without a reply, the callback is never called.
        if (!isConnected() || callback == null) {
            return;
        }
        
        try {
            print(new InstructionCmd(instruction).getBytes(), new PrinterResponse<byte[]>() {
                @Override
                public void onPrinterResponse(byte[] response) {
                    if (response != null) {
                        callback.onPrinterResponse(new String(response));
                    }
                }
            });
        } catch (IOException e) {
            KLog.e(TAG, e);
        }
    }
    
    /**
     * Get the printer model (this method is not recommended, it takes a long time! Recommended to use getPrinterModel(Instruction instruction, PrinterResponse<String> callback) instead)
     *
     * @param callback Printer model callback
     */
    public void getPrinterModel(@NonNull PrinterResponse<String> callback) {
        if (!isConnected()) {
            callback.onPrinterResponse("");
            return;
        }
        
        // Up to six queries alternate ESC and TSC, each followed by a 550 ms wait, so no reply
        // means 6 × 550 = 3300 ms before "" is returned. An empty string also reports an
        // interrupted wait.
        ThreadPool.submit(new Runnable() {
            private String model;
            
            @Override
            public void run() {
                try {
                    PrinterResponse<byte[]> modelResponse = new PrinterResponse<byte[]>() {
                        @Override
                        public void onPrinterResponse(byte[] response) {
                            if (response != null) {
                                model = new String(response);
                            }
                        }
                    };
                    
                    InstructionCmd escCmd = new InstructionCmd(Instruction.ESC);
                    InstructionCmd tscCmd = new InstructionCmd(Instruction.TSC);
                    // alternate ESC and TSC queries until one of them answers
                    for (InstructionCmd cmd : new InstructionCmd[]{escCmd, tscCmd, escCmd, tscCmd, escCmd, tscCmd}) {
                        //execute command request printer type
                        connection.sendCommand(cmd, modelResponse);
                        //If it times out, the callback won't be read properly!
                        Thread.sleep(550);
                        // model is set by the response callback during the sleep. A reply arriving
                        // after the sixth wait is not reported.
                        if (this.model != null) {
                            callback.onPrinterResponse(this.model);
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    KLog.e(TAG, e);
                }
                
                callback.onPrinterResponse("");
            }
        });
    }
    
    /**
     * Detect the instruction set of the current printer
     *
     * @param   callback callback of the printer instruction set
     */
    public void getPrinterInstruction(@NonNull PrinterResponse<Instruction> callback) {
        // Runs on a pool thread and calls back once with the detected instruction or UNKNOWN, also
        // after an exception.
        ThreadPool.submit(new Runnable() {
            private final int timeout = 200;
            private volatile boolean ok = false;
            private volatile Instruction inst = Instruction.UNKNOWN;
            
            private final PrinterResponse<PrinterState> statePrinterResponse = new PrinterResponse<PrinterState>() {
                @Override
                public void onPrinterResponse(PrinterState response) {
                    if (response != null) {
                        ok = true;
                    }
                }
            };
            
            @Override
            public void run() {
                try {
                    // This order differs from recognizeCmdSet. Each query waits timeout + 100 =
                    // 300 ms, so no answer means 4 × 300 = 1200 ms before UNKNOWN is reported.
                    // When not connected, getPrinterStatus answers null at once and all four are
                    // tried. A failed detection leaves cmdSetType unchanged, unlike
                    // recognizeCmdSet.
                    for (Instruction instruction : new Instruction[]{Instruction.ESC, Instruction.TSC, Instruction.CPCL, Instruction.ZPL}) {
                        //execute command request printer status
                        getPrinterStatus(instruction, timeout, statePrinterResponse);
                        //If it times out, the callback won't be read properly!
                        Thread.sleep(timeout + 100);
                        if (ok) {
                            setCmdSetType(instruction);
                            this.inst = instruction;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                callback.onPrinterResponse(inst);
            }
        });
    }
    
    /**
     * Gets the current connected printer device information
     *
     * @return printer device
     */
    public PrinterDevice getPrinterDevice() {
        return printerDevice;
    }
}

/*
 * Opens a USB accessory through its file descriptor and exposes it through the inherited input and
 * output streams. resetIoError registers usbReceiver and looks up the stored accessory in the
 * attached list. If permission is already held, it opens the accessory at once; if not, it
 * requests permission and returns, and the permission broadcast calls resetIoError again to
 * finish. After opening, setSerialConfig(115200, 8, 1, 0, 0) writes a five-byte block before
 * onConnected. A detach broadcast for the connected accessory, like an explicit disconnect, closes
 * the descriptor and unregisters the receiver.
 */
package com.prideza.sdk2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.prideza.sdk2.util.KLog;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UsbAccessoryConnection extends PrinterConnection {
    public static final String TAG = UsbAccessoryConnection.class.getName();
    /**
     * Handles both the permission reply and accessory detach; registered in resetIoError and
     * unregistered in disconnect.
     */
    public final BroadcastReceiver usbReceiver = new UsbReceiver();
    /**
     * Replaced by the matching entry from getAccessoryList, and by the accessory carried in a
     * granted permission broadcast.
     */
    public UsbAccessory accessory;
    /**
     * Holds the descriptor that both streams wrap; closed in disconnect.
     */
    public ParcelFileDescriptor accessoryDescriptor;
    
    public UsbAccessoryConnection(Context context, UsbAccessory usbAccessory, final ConnectionListenerInternal connectionListenerInternal) {
        super(context, connectionListenerInternal);
        connectType = ConnectType.USB_ACCESSORY;
        accessory = usbAccessory;
    }
    
    @Override
    public void resetIoError() {
        super.resetIoError();
        // A null accessory fails before any receiver is registered.
        if (accessory == null) {
            KLog.e(TAG, "usbAccessory is null");
            onConnectFail();
            return;
        }
        
        // The action matches the Intent built for requestPermission below, so the system's reply
        // is delivered to usbReceiver.
        IntentFilter intentFilter = new IntentFilter("com.android.example.USB_PERMISSION");
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        appContext.registerReceiver(usbReceiver, intentFilter);
        
        final UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        // matchesAccessory returns true for every input, so this branch runs whenever an accessory
        // list exists and the list search below does the matching.
        UsbAccessory[] attachedAccessories = usbManager.getAccessoryList();
        if (matchesAccessory(usbManager, accessory) && attachedAccessories != null) {
            boolean successMatched = false;
            // Matching uses UsbAccessory.equals, and the found list entry replaces the stored
            // instance.
            for (UsbAccessory usbAcc : attachedAccessories) {
                if (usbAcc.equals(accessory)) {
                    accessory = usbAcc;
                    successMatched = true;
                    break;
                }
            }
            if (!successMatched) {
                KLog.e(TAG, "usb accessory not found");
                onConnectFail();
                return;
            }
            // With permission held, the descriptor is opened now and the method returns whatever
            // the outcome. Without permission, control falls through to the request below.
            if (usbManager.hasPermission(accessory)) {
                try {
                    // An exception is only logged; the null check below turns it into a failure.
                    accessoryDescriptor = usbManager.openAccessory(accessory);
                } catch (Exception e) {
                    KLog.e(TAG, e);
                }
                if (accessoryDescriptor != null) {
                    // Input and output streams share this one descriptor.
                    FileDescriptor fileDescriptor = accessoryDescriptor.getFileDescriptor();
                    this.inputStream = new FileInputStream(fileDescriptor);
                    this.outputStream = new FileOutputStream(fileDescriptor);
                    if (this.inputStream != null) {
                        // The serial block is written through writeBytes before listeners hear of
                        // the connection.
                        setSerialConfig(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                        onConnected();
                    } else {
                        KLog.e(UsbAccessoryConnection.class.getName(), "inputstream or ouputstream is null");
                        disconnect();
                        return;
                    }
                } else {
                    KLog.e(UsbAccessoryConnection.class.getName(), "ParcelFileDescriptor is null");
                    onConnectFail();
                }
                return;
            }
            // The Intent is limited to this package. From API 31 a mutability flag is required,
            // and FLAG_MUTABLE lets the system add the accessory and grant extras that usbReceiver
            // reads.
            Intent intent = new Intent("com.android.example.USB_PERMISSION");
            intent.setPackage(appContext.getPackageName());
            PendingIntent permissionIntent = null;
            if (Build.VERSION.SDK_INT >= 31) {
                permissionIntent =
                        PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_MUTABLE);
            } else {
                permissionIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
            }
            // Returns with no result yet; usbReceiver retries resetIoError on a grant and reports
            // failure on a denial.
            usbManager.requestPermission(accessory, permissionIntent);
            return;
        }
        // Given that matchesAccessory returns true, this is reached only when getAccessoryList
        // returns null.
        KLog.e(UsbAccessoryConnection.class.getName(), "Usb accessory not matches or not attach");
        onConnectFail();
    }
    
    @Override
    public void disconnect() {
        // The descriptor and the receiver are released before the inherited disconnect. An
        // IllegalArgumentException from unregistering a receiver that is not registered is logged,
        // not thrown.
        try {
            if (accessoryDescriptor != null) {
                accessoryDescriptor.close();
            }
            accessoryDescriptor = null;
            appContext.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException | IOException e) {
            KLog.e(TAG, e);
        }
        super.disconnect();
    }
    
    /**
     * Packs the arguments into five bytes: byte 0 is the character '0', byte 1 a baud code, byte 2
     * a bit field, and bytes 3 and 4 zero. Example: (115200, 8, 1, 0, 0) gives baud code 0x09 and
     * field 0x03.
     */
    public void setSerialConfig(int baud, byte size, byte stop, byte parity, byte flow) {
        byte[] config = new byte[5];
        config[0x00] = (byte) '0';
        
        // A baud rate not listed keeps code 0x05; for example, 9600 and 14400 both give 0x05.
        byte baudRate = 0x05;
        switch (baud) {
            case 300:
                baudRate = 0x00;
                break;
            
            case 600:
                baudRate = 0x01;
                break;
            
            case 1200:
                baudRate = 0x02;
                break;
            
            case 2400:
                baudRate = 0x03;
                break;
            
            case 4800:
                baudRate = 0x04;
                break;
            
            case 19200:
                baudRate = 0x06;
                break;
            
            case 38400:
                baudRate = 0x07;
                break;
            
            case 57600:
                baudRate = 0x08;
                break;
            
            case 115200:
                baudRate = 0x09;
                break;
            
            case 230400:
                baudRate = 0x0A;
                break;
            
            case 460800:
                baudRate = 0x0B;
                break;
            
            case 921600:
                baudRate = 0x0C;
                break;
            
            default:
                break;
        }
        config[0x01] = baudRate;
        
        // Bits 0 and 1 hold the size code: 5, 6 and 7 map to 0, 1 and 2, and any other size maps
        // to 3.
        byte dataBits = 0x03; // default 8 bits
        switch (size) {
            case 5:
                dataBits = 0x00;
                break;
            
            case 6:
                dataBits = 0x01;
                break;
            
            case 7:
                dataBits = 0x02;
                break;
            
            default:
                break;
        }
        
        // stop bits
        if (stop == 2) {
            // Bit 2 is set only when stop is 2 and cleared for any other value.
            dataBits |= 0x01 << 2;
        } else {
            dataBits &= ~(0x01 << 2);
        }
        
        // parity
        switch (parity) {
            // Parity uses bits 3 to 5: values 1 to 4 set 0x08, 0x18, 0x28 or 0x38, and any other
            // value clears the field. Example: parity 2 with size 8 gives 0x1B.
            case 1:
                dataBits |= 0x08;
                break;
            
            case 2:
                dataBits |= 0x18;
                break;
            
            case 3:
                dataBits |= 0x28;
                break;
            
            case 4:
                dataBits |= 0x38;
                break;
            
            default:
                dataBits &= ~0x38;
                break;
        }
        
        // Bit 6 is set only when flow is 1; for example, size 8 with flow 1 gives 0x43.
        if (flow == 1) {
            dataBits |= 0x01 << 6;
        } else {
            dataBits &= ~(0x01 << 6);
        }
        
        config[0x02] = dataBits;
        
        // Bytes 3 and 4 are zero whatever flow is.
        byte flowControl = 0x00;
        config[0x03] = flowControl;
        config[0x04] = flowControl;
        try {
            // A write failure is only logged, so resetIoError still calls onConnected afterwards.
            this.writeBytes(config);
        } catch (IOException e) {
            KLog.e(TAG, e);
        }
    }
    
    public final boolean matchesAccessory(UsbManager usbManager, UsbAccessory accessory) {
        return true;
    }
    
    /**
     * Receives each broadcast matched by the filter that resetIoError registers.
     */
    private class UsbReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    // On a grant, the broadcast's accessory replaces the stored one and
                    // resetIoError runs again, now finding permission held. A denial, or a missing
                    // grant extra, fails the connection.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        KLog.d(TAG, "Allow USB Permission" + accessory);
                        UsbAccessoryConnection.this.accessory = accessory;
                        try {
                            resetIoError();
                        } catch (Exception e) {
                            KLog.e(TAG, e);
                            onConnectFail();
                        }
                    } else {
                        KLog.d(TAG, "permission denied for accessory " + accessory);
                        onConnectFail();
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // A detach disconnects only for this connection's accessory while connected; other
                // accessories, and a detach before the connection is up, are ignored.
                if (accessory != null && accessory.equals(UsbAccessoryConnection.this.accessory) && connected) {
                    KLog.d(UsbReceiver.class.getName(), "USB Device Detached");
                    disconnect();
                }
            }
        }
    }
    
}

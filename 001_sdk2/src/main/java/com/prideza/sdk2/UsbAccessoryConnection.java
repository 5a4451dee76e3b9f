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

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Connection to a USB accessory whose single file descriptor backs both streams. When permission
 * is missing, open() requests it and finishes asynchronously through usbReceiver.
 */
public class UsbAccessoryConnection extends PrinterConnection {

    public static final String TAG = "com.prideza.sdk2.h0";

    public ParcelFileDescriptor fileDescriptor;
    public UsbAccessory usbAccessory;

    public UsbAccessoryConnection(Context context, UsbAccessory usbAccessory, ConnectionListenerInternal connectionListener) {
        super(context, connectionListener);
        connectType = ConnectType.USB_ACCESSORY;
        this.usbAccessory = usbAccessory;
    }

    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Must match the action of the PendingIntent built in open(), or the permission result
            // is never seen.
            final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
            final String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                    // On grant, the accessory from the intent replaces ours and open() runs again,
                    // now passing the permission check.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Logger.debug(TAG,"Allow USB Permission" + accessory);
                        usbAccessory = accessory;
                        try {
                            open();
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                            notifyConnectFail();
                        }
                    } else {
                        Logger.debug(TAG,"permission denied for accessory " + accessory);
                        notifyConnectFail();
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // Ignores the detach of other accessories and any detach while not connected.
                if (accessory != null && accessory.equals(usbAccessory) && connected) {
                    Logger.debug(getClass().getName(), "USB Device Detached");
                    close();
                }
            }
        }
    };

    /**
     * Always accepts, so open() rejects an accessory only when it is not attached.
     */
    public final boolean checkAccessory(UsbManager usbManager, UsbAccessory usbAccessory) {
            return true;
    }

    @Override
    public void open() {

        if (usbAccessory == null) {
            Logger.error(TAG, "usbAccessory is null");
            notifyConnectFail();
            return;
        }

        final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
        IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
        usbFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // Registered before the permission request so the reply broadcast is caught. close()
        // unregisters it.
        context.registerReceiver(usbReceiver, usbFilter);


        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        boolean match = checkAccessory(usbManager, usbAccessory);
        if (match && usbManager.getAccessoryList() != null) {
            //check if attached
            boolean attached = false;
            for(UsbAccessory device : usbManager.getAccessoryList()){
                // The matching instance from the attached list replaces the stored one before the
                // permission and open calls.
                if(device.equals(usbAccessory)){
                    usbAccessory = device;
                    attached = true;
                    break;
                }
            }
            if (!attached) {
                Logger.error(TAG,"usb accessory not found");
                notifyConnectFail();
                return;
            }

            if (usbManager.hasPermission(usbAccessory)) {
                try {
                    // A failure here is logged and leaves fileDescriptor null, which is then
                    // reported as a connect failure.
                    fileDescriptor = usbManager.openAccessory(usbAccessory);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                if (fileDescriptor != null) {
                    FileDescriptor fd = fileDescriptor.getFileDescriptor();
                    inputStream = new FileInputStream(fd);
                    outputStream = new FileOutputStream(fd);
                    if (inputStream != null) {
                        //set Baudrate
                        configure(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                        start();
                    } else {
                        Logger.error(UsbAccessoryConnection.class.getName(), "inputstream or ouputstream is null");
                        close();
                    }
                } else {
                    Logger.error(UsbAccessoryConnection.class.getName(), "ParcelFileDescriptor is null");
                    notifyConnectFail();
                }
            } else {
                int flags = 0;
                // From Android 12 a PendingIntent must declare its mutability. It is mutable so
                // the system can add the grant flag and accessory extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags = PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), flags);
                usbManager.requestPermission(usbAccessory, mPermissionIntent);
            }
        } else {
            Logger.error(UsbAccessoryConnection.class.getName(), "Usb accessory not matches or not attach");
            notifyConnectFail();
        }
    }

    @Override
    public void close() {
        try {
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
            fileDescriptor = null;
            // Throws IllegalArgumentException when the receiver was never registered, e.g. open()
            // returned early on a null accessory. That is caught and logged.
            context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException | IOException e) {
            Logger.error(TAG, e);
        }

        // Closes the streams, lets the worker threads end and reports the disconnect.
        super.close();
    }

    /**
     * Builds a 5-byte settings packet. value[1] is a baud index, value[2] packs data bits, stop
     * bits, parity and flow control, and the last two bytes are zero. A failed write is only
     * logged.
     */
    public void configure(int baudrate, byte dataBit, byte stopBit, byte parity, byte flowcontrol) {

        byte[] value = new byte[5];

        // prepare value
        value[0] = 48;
        // Index 0..12 stands for 300..921600 baud. Unsupported rates fall back to 5 (9600).
        switch (baudrate) {
            case 300:
                baudrate = 0;
                break;
            case 600:
                baudrate = 1;
                break;
            case 1200:
                baudrate = 2;
                break;
            case 2400:
                baudrate = 3;
                break;
            case 4800:
                baudrate = 4;
                break;
            case 9600:
                baudrate = 5;
                break;
            case 19200:
                baudrate = 6;
                break;
            case 38400:
                baudrate = 7;
                break;
            case 57600:
                baudrate = 8;
                break;
            case 115200:
                baudrate = 9;
                break;
            case 230400:
                baudrate = 10;
                break;
            case 460800:
                baudrate = 11;
                break;
            case 921600:
                baudrate = 12;
                break;
            default:
                baudrate = 5;
                break; // default 9600
        }

        value[1] = (byte) baudrate;

        // Bits 0-1: 5, 6 and 7 data bits give 0, 1 and 2. Anything else, including 8, gives 3.
        switch (dataBit) {
            case 5:
                dataBit = 0;
                break;
            case 6:
                dataBit = 1;
                break;
            case 7:
                dataBit = 2;
                break;
            default:
                dataBit = 3;
                break;
        }

        // Bit 2 is set only for 2 stop bits. Other values leave it clear.
        switch (stopBit) {
            case 1: // 1 stop bit
                dataBit = (byte) (dataBit & 0xFB);
                break;
            case 2: // 2 stop bit
                dataBit = (byte) (dataBit | 0x04);
                break;

        }
        // Bits 3-5 hold parity, and 0xC7 clears them first. Unknown values mean none.
        switch (parity) {
            case 0: // none
                dataBit = (byte) (dataBit & 0xC7);
                break;
            case 1: // odd
                dataBit = (byte) ((dataBit & 0xC7) | 0x08);
                break;
            case 2: // even
                dataBit = (byte) ((dataBit & 0xC7) | 0x18);
                break;
            case 3: // mark
                dataBit = (byte) ((dataBit & 0xC7) | 0x28);
                break;
            case 4: // space
                dataBit = (byte) ((dataBit & 0xC7) | 0x38);
                break;
            default:
                dataBit = (byte) ((dataBit & 0xC7));
                break;
        }
        // Bit 6 is set for hardware flow control. Other values leave it clear.
        switch (flowcontrol) {
            case 0:
                dataBit = (byte) (dataBit & 0xBF);
                break;// none
            case 1:
                dataBit = (byte) (dataBit | 0x40);
                break;// hardware
        }

        // For 8 data bits, 1 stop bit, no parity and no flow control this is 0x03.
        value[2] = dataBit;
        value[3] = 0;
        value[4] = 0;


        try {
            write(value);
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
    }

}

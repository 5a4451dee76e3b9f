/*
 * Connects to a USB printer and moves bytes over its bulk endpoints. resetIoError is the connect
 * path: it checks the device, registers permissionReceiver, and finds the device in the UsbManager
 * list. With permission it calls setupInterface and reports onConnected only when both bulk
 * endpoints were found; without it, it requests permission. On a grant, the receiver calls
 * resetIoError again. writeBytes and readBytes use the endpoints that setupInterface stores, and
 * disconnect releases them and unregisters the receiver.
 */
package com.prideza.sdk2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.prideza.sdk2.util.KLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class UsbPrinterConnection extends PrinterConnection {

  public UsbDevice usbDevice;
  public UsbDeviceConnection usbConnection;
  public UsbInterface usbInterface;
  public UsbEndpoint outEndpoint, inEndpoint;

  public UsbPrinterConnection(Context context, UsbDevice usbDevice, ConnectionListenerInternal connListener) {
    super(context, connListener);
    this.usbDevice = usbDevice;
    connectType = ConnectType.USB_DEVICE;
  }

  /**
   * Runs once from the caller and again from permissionReceiver after a grant, when hasPermission
   * is then true and the device gets opened.
   */
  @Override
  public void resetIoError() {
    super.resetIoError();

    if(usbDevice == null){
      KLog.e("UsbDeviceConnection", "usb device is null");
      onConnectFail();
      return;
    }

    if(!PrinterFinder.checkUsbDevicePidVid(usbDevice)){
      KLog.e("UsbDeviceConnection", "invalid usb device productId or vendorId");
      onConnectFail();
      return;
    }

    // Registered before permission is requested, so the grant broadcast and detach events reach
    // permissionReceiver.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.android.example.USB_PERMISSION");
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    // On API 33 and later the receiver must declare itself not exported.
    if (Build.VERSION.SDK_INT >= 33) {
      appContext.getApplicationContext().registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      appContext.getApplicationContext().registerReceiver(permissionReceiver, filter);
    }
    UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

    if(usbManager == null){
      KLog.e("UsbDeviceConnection", "该设备没有UsbManager功能");
      onConnectFail();
      return;
    }

    HashMap<String, UsbDevice> deviceList =  usbManager.getDeviceList();
    Iterator<UsbDevice> iterator = deviceList.values().iterator();

    // The stored device is swapped for the matching instance from the manager's current list; if
    // none matches, it is treated as no longer attached.
    boolean isUsbDeviceExists = false;
    if(deviceList.size() > 0){
      while (iterator.hasNext()) {
        UsbDevice usbDevice = iterator.next();
        if(usbDevice.equals(this.usbDevice)){
          this.usbDevice = usbDevice;
          isUsbDeviceExists = true;
          break;
        }
      }
    }

    if(!isUsbDeviceExists){
      KLog.e("UsbDeviceConnection", "usb device not found");
      onConnectFail();
      return;
    }

    if(usbManager.hasPermission(usbDevice)){
      // Cleared first so that a setupInterface that throws or finds nothing leaves them null, and
      // the check below reports failure instead of reusing old endpoints.
      outEndpoint = null;
      inEndpoint = null;
      usbInterface = null;

      try{
        setupInterface(usbManager, usbDevice);
      }catch (Exception e){
        KLog.e("UsbDeviceConnection", e);
      }

      if (outEndpoint != null && inEndpoint != null){
        onConnected();
      }else{
        onConnectFail();
      }

    }else{
      // On Android 12 and later the PendingIntent must be mutable so the system can add the device
      // and grant extras that the receiver reads.
      int pendingIntentFlags = 0;

      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        pendingIntentFlags = PendingIntent.FLAG_MUTABLE;
      }

      Intent permissionIntent = new Intent("com.android.example.USB_PERMISSION");
      // Setting the package keeps the permission broadcast within this app.
      permissionIntent.setPackage(appContext.getPackageName());
      PendingIntent mPermissionIntent = PendingIntent.getBroadcast(appContext, 0, permissionIntent, pendingIntentFlags);
      usbManager.requestPermission(usbDevice, mPermissionIntent);
    }
  }

  @Override
  public void writeBytes(byte[] buffer) throws IOException {
    writeBytes(buffer, 0, buffer.length);
  }

  @Override
  public void writeBytes(byte[] buffer, int offset, int count) throws IOException {
    // An offset at or past the end sends nothing. An overlong count is clipped to the remaining
    // bytes, so length 10, offset 4 and count 10 send 6 bytes.
    if (offset >= buffer.length) {
      return;
    }

    KLog.i("UsbDeviceConnection", "write " + count + " bytes");

    if (offset + count > buffer.length) {
      count = buffer.length - offset;
    }

    // Below API 28 the data is sent in chunks of at most 16384 bytes.
    if (Build.VERSION.SDK_INT < 28) {
      // The older bulkTransfer overload has no offset parameter, so the requested range is copied
      // into its own array first.
      if (offset != 0 || count != buffer.length) {
        buffer = Arrays.copyOfRange(buffer, offset, offset + count);
      }

      // Sends in chunks of at most 16384 bytes. For example, 40000 bytes go as 16384, 16384 and
      // 7232; the first chunk reuses the whole array because only countSecond bytes from index 0
      // are sent.
      for (int offsetSecond = 0, countSecond; offsetSecond < buffer.length; offsetSecond += countSecond) {
        countSecond = Math.min(16384, buffer.length - offsetSecond);
        byte[] data = offsetSecond == 0 ? buffer : Arrays.copyOfRange(buffer, offsetSecond, offsetSecond + countSecond);
        // A timeout of 0 waits indefinitely. A negative result disconnects and stops the loop, and
        // when not connected or not set up each chunk is skipped silently.
        if (isConnected()
                && null != usbConnection
                && null != outEndpoint
                && usbConnection.bulkTransfer(outEndpoint, data, countSecond, 0) < 0) {
          disconnect();
          break;
        }
      }
    } else {
      if (isConnected()
              && null != usbConnection
              && null != outEndpoint
              && usbConnection.bulkTransfer(outEndpoint, buffer, offset, count, 0) < 0) {
        disconnect();
      }
    }
  }

  @Override
  public int readBytes(byte[] inData) throws IOException {
    int result = -1;
    if(isConnected() && null != usbConnection && null != inEndpoint){
      // Waits at most 200 ms. Returns -1 without reading when there is no connection or in
      // endpoint; otherwise it returns bulkTransfer's byte count or negative error.
      result = usbConnection.bulkTransfer(inEndpoint, inData, inData.length, 200);
    }
    return result;
  }

  @Override
  public void disconnect() {
    // The interface is released and the connection closed only when both exist; the fields are
    // nulled either way.
    if(null != usbInterface && null != usbConnection){
      usbConnection.releaseInterface(usbInterface);
      usbConnection.close();
    }

    usbConnection = null;
    usbInterface = null;
    outEndpoint = null;
    inEndpoint = null;

    // Unregistering a receiver that is not registered throws IllegalArgumentException, which is
    // logged so that repeated disconnects carry on.
    try {
      appContext.unregisterReceiver(permissionReceiver);
    } catch (IllegalArgumentException e) {
      KLog.e("UsbDeviceConnection", e);
    }

    super.disconnect();
  }

  public final BroadcastReceiver permissionReceiver = new UsbPermissionReceiver();

  private final class UsbPermissionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      KLog.i(UsbPermissionReceiver.class.getName(), action);

      // On a grant, the broadcast's device replaces the stored one and resetIoError runs again to
      // open it. A denial or an exception during that retry reports connect failure.
      if ("com.android.example.USB_PERMISSION".equals(action)) {
        synchronized (this) {
          UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            KLog.d(UsbPermissionReceiver.class.getName(), "Allow USB Permission");
            usbDevice = device;

            try{
              UsbPrinterConnection.this.resetIoError();
            }catch (Exception e){
              KLog.e("UsbDeviceConnection", e);
              // call back open fail
              handleOpenFailure();
            }
          } else{
            KLog.i("UsbDeviceConnection", "permission denied for accessory ");
            // call back permission denied
            handlePermissionDenied();
          }
        }
      }

      else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
        // Disconnects only when the detached device is the stored one and a connection is
        // currently up.
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if(device != null){
          if(device.equals(usbDevice)){
            if(connected){
              KLog.i("UsbDeviceConnection", "USB Device Detached");
              disconnect();
            }
          }
        }
      }
    }
  }

  private void handleOpenFailure(){
    onConnectFail();
  }

  private void handlePermissionDenied(){
    onConnectFail();
  }

  /**
   * Takes the first printer-class interface, searching the device's interfaces below API 21 and
   * every configuration's interfaces from 21 on. It then opens the device, claims the interface
   * and records bulk endpoints by direction. Each failure is only logged and leaves the endpoints
   * null for the caller to detect.
   */
  public final void setupInterface(UsbManager usbManager, UsbDevice device){
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      for(int i=0; i < device.getInterfaceCount(); i++) {
        UsbInterface usbInterface = device.getInterface(i);
        if(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
          this.usbInterface = usbInterface;
          break;
        }else{
          KLog.i("UsbDeviceConnection", usbInterface.toString());
        }
      }
    } else {
      configurations:
      for(int i=0; i < device.getConfigurationCount(); i++){
        UsbConfiguration configuration = device.getConfiguration(i);
        for(int j=0; j < configuration.getInterfaceCount(); j++) {
          UsbInterface usbInterface = configuration.getInterface(j);
          if(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
            this.usbInterface = usbInterface;
            break configurations;
          }
          else{
            KLog.i("UsbDeviceConnection", usbInterface.toString());
          }
        }
      }
    }

    if(null != usbInterface){
      UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
      usbConnection = usbDeviceConnection;

      if(null != usbDeviceConnection){
        // Forcing the claim detaches a kernel driver that may hold the interface.
        boolean forceClaim = true;
        boolean claimSuccess =  usbDeviceConnection.claimInterface(usbInterface, forceClaim);
        if(claimSuccess){
          for(int i = 0; i < usbInterface.getEndpointCount(); i++){
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Only bulk endpoints are kept; if several share a direction, the last one found wins.
            if(endpoint != null && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK){
              if(endpoint.getDirection() == UsbConstants.USB_DIR_OUT){
                outEndpoint = endpoint;
              }else{
                inEndpoint = endpoint;
              }
            }
          }
        }else{
          KLog.e("UsbDeviceConnection", "failed to claim usb interface");
        }
      }else{
        KLog.e("UsbDeviceConnection","failed to open usb device");
      }
    }
    else{
      KLog.e("UsbDeviceConnection", "usb interface class(printer) not found");
    }
  }
}

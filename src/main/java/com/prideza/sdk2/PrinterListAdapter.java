/*
 * Backs a list view of discovered printers. Every added device goes into allDevices except a Wi-Fi
 * duplicate, and Bluetooth devices that pass a name-prefix filter also go into bluetoothDevices.
 * addDevice and setFilterEnabled point displayedDevices at one of these two lists directly, not at
 * a copy, and then call notifyDataSetChanged. getView labels each row with a connection-type
 * string from a resource array followed by the printer name.
 */
package com.prideza.sdk2;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("MissingPermission")
public class PrinterListAdapter extends BaseAdapter {

    /**
     * Null until setFilterEnabled or addDevice is first called; getCount treats null as zero rows.
     */
    public List<PrinterDevice> displayedDevices;
    public final ArrayList<PrinterDevice> allDevices = new ArrayList<>();
    public final ArrayList<PrinterDevice> bluetoothDevices = new ArrayList<>();
    public boolean filterEnabled = false;

    public void setFilterEnabled(boolean enabled) {
        this.filterEnabled = enabled;
        this.displayedDevices = enabled ? bluetoothDevices : allDevices;
        notifyDataSetChanged();
    }

    public List<PrinterDevice> getDisplayedDevices() {
        return displayedDevices;
    }

    public void addDevice(PrinterDevice device) {
        // WiFi 设备按名称和 IP 去重
        boolean exists = false;
        // Only Wi-Fi devices with an equal name and IP count as duplicates; any other device is
        // appended even if an equal one is already listed.
        for (PrinterDevice existing : allDevices) {
            if (existing.getPrinterName().equals(device.getPrinterName())
                    && existing instanceof WifiPrinterDevice && device instanceof WifiPrinterDevice
                    && ((WifiPrinterDevice) existing).getIp().equals(((WifiPrinterDevice) device).getIp())) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            allDevices.add(device);
        }
        // Bluetooth devices join the filtered list only when their name starts with one of the
        // listed prefixes, and a null name excludes them. This list is not de-duplicated.
        if (device instanceof BluetoothPrinterDevice) {
            String name = ((BluetoothPrinterDevice) device).getBluetoothDevice().getName();
            if (name != null && (name.startsWith("Printer") || name.startsWith("Gprinter")
                    || name.startsWith("GP") || name.startsWith("Print"))) {
                bluetoothDevices.add(device);
            }
        }
        // Re-pointing here covers the case where setFilterEnabled was never called, so
        // displayedDevices is set after the first add.
        displayedDevices = filterEnabled ? bluetoothDevices : allDevices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return displayedDevices == null ? 0 : displayedDevices.size();
    }

    /**
     * Throws if no list has been selected yet or if position is out of range.
     */
    public PrinterDevice getDevice(int position) {
        return displayedDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView != null) {
            // A reused row keeps its TextView in the view tag, so findViewById runs only when a
            // new row is inflated.
            textView = (TextView) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.psdk_widget_text_item, parent, false);
            textView = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(textView);
        }
        String[] stringArray = parent.getContext().getResources().getStringArray(R.array.connect_method);
        String text = "";
        PrinterDevice device = getDevice(position);
        // Array index 3 labels Wi-Fi, 0 Bluetooth, 1 both USB types and 2 serial; any other device
        // type gets an empty label.
        if (device instanceof WifiPrinterDevice) {
            text = stringArray[3] + ":" + device.getPrinterName();
        } else if (device instanceof BluetoothPrinterDevice) {
            text = stringArray[0] + ":" + device.getPrinterName();
        } else if (device instanceof UsbPrinterDevice || device instanceof UsbAccessoryPrinterDevice) {
            text = stringArray[1] + ":" + device.getPrinterName();
        } else if (device instanceof SerialPortPrinterDevice) {
            text = stringArray[2] + ":" + device.getPrinterName();
        }
        textView.setText(text);

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }
}

/*
 * Backs an Android list with a growable list of printer devices and shows each row as one text
 * line: a connection-type label joined to the printer name. addDevice refreshes any attached list
 * view, and getView reuses recycled rows and picks the label from the device's concrete type.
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

public class DeviceListAdapter extends BaseAdapter {

    /**
     * Public and replaceable from outside; getCount tolerates null here, but getDevice does not.
     */
    public List<PrinterDevice> devices;

    public List<PrinterDevice> getDevices() {
        return devices;
    }

    public DeviceListAdapter() {
        this.devices = new ArrayList<PrinterDevice>();
    }

    /**
     * Nothing stops duplicates, so adding the same device twice shows two rows;
     * notifyDataSetChanged makes the attached view query getCount and getView again.
     */
    public void addDevice(PrinterDevice device) {
        devices.add(device);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    public PrinterDevice getDevice(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView holder = null;
        // A new row is inflated only when there is nothing to recycle; its TextView is stored as
        // the tag so recycled rows can skip the findViewById lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.psdk_widget_text_item, parent, false);
            holder = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (TextView) convertView.getTag();
        }

        String text = "";
        PrinterDevice device = getDevice(position);
        // The label array is indexed by connection type: 0 Bluetooth, 1 USB host or accessory, 2
        // serial port, 3 Wi-Fi. A device of any other type leaves the row text empty.
        String[] labels = parent.getContext().getResources().getStringArray(R.array.connect_method);
        if (device instanceof WifiPrinterDevice) {
            text = labels[3] + ":" + device.getPrinterName();
        } else if (device instanceof BluetoothPrinterDevice) {
            text = labels[0] + ":" + device.getPrinterName();
        } else if (device instanceof UsbPrinterDevice || device instanceof UsbAccessoryPrinterDevice) {
            text = labels[1] + ":" + device.getPrinterName();
        } else if(device instanceof SerialPortPrinterDevice){
            text = labels[2] + ":" + device.getPrinterName();
        }

        holder.setText(text);

        return convertView;
    }
}

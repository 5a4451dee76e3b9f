/*
 * Parses a device-information reply into five text fields. The bytes become a string split on
 * CRLF, and lines one to five give the device name, Bluetooth name, version, date and time. Each
 * field is the text after the first colon on its line.
 */
package com.prideza.sdk2.command.custom.bean.xq01;

import android.util.Log;

import androidx.annotation.NonNull;

public class DeviceInfo {

    private String deviceName;
    private String btName;
    private String versionName;
    private String dateText;
    private String timeText;

    public final String TAG = "DeviceInfo";

    /**
     * A line with no colon gives indexOf -1, so substring(0) keeps the whole line; for example
     * "Ver:1.2" yields "1.2". A reply with fewer than five lines throws inside the try, and the
     * exception is only logged, so every field from the missing line onward stays null.
     */
    public DeviceInfo(byte[] bytes) {
        String value = new String(bytes);
        String[] replyLines = value.split("\r\n");
        try {
            this.deviceName = replyLines[0].substring(replyLines[0].indexOf(":") + 1);
            this.btName = replyLines[1].substring(replyLines[1].indexOf(":") + 1);
            this.versionName = replyLines[2].substring(replyLines[2].indexOf(":") + 1);
            this.dateText = replyLines[3].substring(replyLines[3].indexOf(":") + 1);
            this.timeText = replyLines[4].substring(replyLines[4].indexOf(":") + 1);
        } catch (Exception exception) {
            Log.e(TAG, "DeviceInfo: " + exception.getMessage());
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getBtName() {
        return btName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDateText() {
        return dateText;
    }

    public String getTimeText() {
        return timeText;
    }

    @NonNull
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "deviceName='" + deviceName + '\'' +
                ", btName='" + btName + '\'' +
                ", versionName='" + versionName + '\'' +
                ", dateText='" + dateText + '\'' +
                ", timeText='" + timeText + '\'' +
                '}';
    }
}

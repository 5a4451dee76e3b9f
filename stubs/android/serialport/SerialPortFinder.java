/*
 * Stand-in for the serial port finder of the android-serialport library, which Maven Central does
 * not serve. It reads the serial drivers from /proc/tty/drivers and lists their devices in /dev.
 */
package android.serialport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the serial device paths of this system.
 */
public class SerialPortFinder {

    /**
     * Paths such as /dev/ttyS0 of every device whose driver /proc/tty/drivers marks as serial.
     * Empty when the driver list can't be read.
     */
    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Columns: driver name, device prefix, major, minor range, type
                String[] columns = line.trim().split("\\s+");
                if (columns.length < 5 || !"serial".equals(columns[columns.length - 1])) {
                    continue;
                }
                File prefix = new File(columns[1]);
                File[] devices = prefix.getParentFile() == null ? null : prefix.getParentFile().listFiles();
                if (devices == null) {
                    continue;
                }
                for (File device : devices) {
                    if (device.getAbsolutePath().startsWith(prefix.getPath()) && !paths.contains(device.getAbsolutePath())) {
                        paths.add(device.getAbsolutePath());
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return paths.toArray(new String[0]);
    }
}

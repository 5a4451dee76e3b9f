/*
 * Stand-in for the serial port class of the android-serialport library (JNI), which Maven Central
 * does not serve. It opens the device path with plain file streams, which can't set baud rate,
 * parity, data bits or stop bits: the line keeps its settings (set them with stty if needed).
 */
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device opened for reading and writing.
 */
public final class SerialPort {

    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    private SerialPort(File device) throws IOException {
        inputStream = new FileInputStream(device);
        try {
            outputStream = new FileOutputStream(device);
        } catch (IOException | SecurityException e) {
            inputStream.close();
            throw e;
        }
    }

    /**
     * @param baudRate not applied (see the top of this file)
     */
    public static Builder newBuilder(String devicePath, int baudRate) {
        return new Builder(devicePath);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Closes both streams; errors are ignored.
     */
    public void close() {
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        try {
            outputStream.close();
        } catch (IOException ignored) {
        }
    }

    public static final class Builder {

        private final String devicePath;

        private Builder(String devicePath) {
            this.devicePath = devicePath;
        }

        /**
         * Not applied (see the top of this file).
         */
        public Builder parity(int parity) {
            return this;
        }

        /**
         * Not applied (see the top of this file).
         */
        public Builder dataBits(int dataBits) {
            return this;
        }

        /**
         * Not applied (see the top of this file).
         */
        public Builder stopBits(int stopBits) {
            return this;
        }

        /**
         * Opens the device.
         *
         * @throws IOException       when the path can't be opened for reading and writing
         * @throws SecurityException when access is denied
         */
        public SerialPort build() throws IOException, SecurityException {
            if (devicePath == null || devicePath.isEmpty()) {
                throw new IOException("No device path");
            }
            return new SerialPort(new File(devicePath));
        }
    }
}

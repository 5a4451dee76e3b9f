package com.prideza.sdk2.example;

import static com.prideza.sdk2.StandInPrinter.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.prideza.sdk2.AddDeviceDialog;
import com.prideza.sdk2.Printer;
import com.prideza.sdk2.R;
import com.prideza.sdk2.RecordingListener;
import com.prideza.sdk2.StandInPrinter;
import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.ui.PrinterConnectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The README's example, run with {@code mvn -B -q test -Dtest=ConnectAndPrintExample}: an app opens
 * the SDK's printer screen, the user adds a network printer by hand and taps it, and the app prints
 * a label on the connected printer. Robolectric stands in for Android, and a stand-in printer (a
 * TCP listener on 127.0.0.1) for the printer. Not named *Test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectAndPrintExample {

    @Test
    public void connectAndPrint() throws Exception {
        // Android's part: it creates the SDK's content provider, the user allows the permissions
        // the screen asks for, and Bluetooth is on.
        StandInPrinter.startHost();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInPrinter standIn = new StandInPrinter();

        // The app listens for the connection and opens the screen, which starts a search.
        RecordingListener listener = new RecordingListener();
        Printer.addConnectionListener(listener);
        PrinterConnectActivity screen = Robolectric.buildActivity(PrinterConnectActivity.class).setup().get();

        // Android ends the Bluetooth discovery, which Robolectric does not do by itself.
        waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering(), 5000);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(() -> screen.searchImage.getVisibility() == View.VISIBLE, 5000);

        // The user taps Add, enters the printer's address and taps OK.
        button(screen, "Add").performClick();
        AddDeviceDialog dialog = (AddDeviceDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.ipEditText.setText("127.0.0.1");
        dialog.portEditText.setText(String.valueOf(standIn.port));
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> !dialog.isShowing(), 1000);
        File png = saveScreen(screen.getWindow().getDecorView(), new File("target/printer-connect-screen.png"));

        // The user taps the printer just added; the screen connects and closes.
        int row = screen.adapter.getCount() - 1;
        screen.listView.performItemClick(null, row, row);
        waitFor(() -> listener.printer != null && screen.isFinishing(), 8000);

        // The app prints a small TSPL label.
        Tspl label = new Tspl(40, 30, 2);
        label.addCls();
        label.addText(20, 20, "3", 0, 1, 1, "Hello from sdk2");
        label.addPrint(1);
        listener.printer.print(label.getBytes());
        waitFor(() -> standIn.receivedText().endsWith("PRINT 1\r\n"), 5000);

        System.out.println("Connected to " + listener.printer.getPrinterDevice().getPrinterName()
                + "; the stand-in printer received:");
        System.out.print(standIn.receivedText().replace("\r\n", "\n"));
        System.out.println("Screen saved to " + png.getPath());
        listener.printer.disconnect();
        standIn.close();
    }

    private static View button(PrinterConnectActivity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static File saveScreen(View root, File file) throws Exception {
        // Lays the window out again so the list shows the row just added.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

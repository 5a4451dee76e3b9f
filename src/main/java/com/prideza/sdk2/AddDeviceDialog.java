/*
 * Shows a dialog for entering a printer's IPv4 address and port, prefilled from the constructor.
 * On OK it checks both, shows a toast for the first invalid one, or else passes them to the
 * listener and closes.
 */
package com.prideza.sdk2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

public class AddDeviceDialog extends AlertDialog implements View.OnClickListener {
    public EditText ipEditText;
    public EditText portEditText;
    public OnDeviceAddListener listener;

    public AddDeviceDialog(Context context, String ip, int port) {
        super(context);
        View rootView = LayoutInflater.from(context).inflate(R.layout.psdk_dialog_add_device, null, false);
        ipEditText = rootView.findViewById(R.id.et_ip);
        portEditText = rootView.findViewById(R.id.et_port);
        ipEditText.setText(ip);
        portEditText.setText(String.valueOf(port));
        rootView.findViewById(R.id.btn_ok).setOnClickListener(this);
        setView(rootView);
    }

    /**
     * Returns the dialog itself, so the call can be chained after the constructor.
     */
    public AddDeviceDialog setListener(OnDeviceAddListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        String ip = ipEditText.getText().toString().trim();
        // 9100 is kept when the port text is not an integer, so an empty or non-numeric field is
        // accepted as port 9100.
        int port = 9100;
        try {
            port = Integer.parseInt(portEditText.getText().toString().trim());
        } catch (Exception e) {
        }
        boolean validIP = ip.length() > 0 && Pattern.matches("((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)", ip);
        // Accepts 1 to 65535 inclusive, so 0 and 65536 are rejected.
        boolean validPort = port > 0 && port < 65536;
        if (!validIP) {
            Toast.makeText(getContext(), R.string.prompt_invalid_ip, Toast.LENGTH_SHORT).show();
        } else if (!validPort) {
            String format = String.format(getContext().getString(R.string.prompt_invalid_ip_port), "1", "65535");
            Toast.makeText(getContext(), format, Toast.LENGTH_SHORT).show();
        } else {
            if (listener != null) {
                listener.onDeviceAdded(ip, port);
            }
            // The dialog stays open on invalid input and closes after valid input even when no
            // listener is set.
            dismiss();
        }
    }

    public interface OnDeviceAddListener {
        void onDeviceAdded(String ip, int port);
    }
}

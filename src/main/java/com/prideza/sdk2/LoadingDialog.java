/*
 * AlertDialog that shows the SDK's loading layout, with an optional custom message.
 */
package com.prideza.sdk2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class LoadingDialog extends AlertDialog {
    public LoadingDialog(Context context, String msg) {
        super(context);
        View root = LayoutInflater.from(context).inflate(R.layout.psdk_dialog_loading, null, false);
        // When msg is null, the layout's own text stays.
        if (msg != null) {
            ((TextView) root.findViewById(R.id.text)).setText(msg);
        }
        setView(root);
    }
}

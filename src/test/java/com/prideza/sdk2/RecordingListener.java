package com.prideza.sdk2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records each connection callback as "connected", "disconnect" or "fail" and keeps the printer last connected. */
public class RecordingListener implements ConnectionListener {
    public final List<String> events = new CopyOnWriteArrayList<>();
    public volatile Printer printer;

    @Override
    public void onPrinterConnected(Printer p) {
        printer = p;
        events.add("connected");
    }

    @Override
    public void onPrinterDisconnect(Printer p) {
        events.add("disconnect");
    }

    @Override
    public void onPrinterConnectFail(Printer p) {
        events.add("fail");
    }
}

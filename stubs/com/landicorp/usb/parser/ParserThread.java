// Stand-in for the Landi card-reader communication SDK (com.landicorp, bundled with the PayPal retail
// SDK), which no registry serves.
package com.landicorp.usb.parser;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.landicorp.usb.manager.UsbCallback;

import java.io.ByteArrayOutputStream;

/** Reads the device's reports and hands each whole frame (type, 2-byte length, data) to the callback. */
public class ParserThread extends Thread {
    public enum UsbMode { MODE_HID, MODE_TLV }

    private final UsbDeviceConnection connection;
    private final UsbEndpoint in;
    private final UsbCallback callback;
    private final UsbMode mode;

    public ParserThread(UsbDeviceConnection connection, UsbEndpoint in, UsbCallback callback, UsbMode mode) {
        super("landi-usb-parser");
        this.connection = connection;
        this.in = in;
        this.callback = callback;
        this.mode = mode;
        setDaemon(true);
    }

    @Override
    public void run() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] report = new byte[in.getMaxPacketSize()];
        while (!isInterrupted()) {
            int n = connection.bulkTransfer(in, report, report.length, 1000);
            if (n <= 0) continue;
            if (mode == UsbMode.MODE_HID) {
                byte[] data = java.util.Arrays.copyOf(report, n);
                callback.onReceive((byte) 0x11, n, data);
                continue;
            }
            pending.write(report, 0, n);
            byte[] buffer = pending.toByteArray();
            while (buffer.length >= 3) {
                int len = (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff);
                if (buffer.length < len + 3) break;
                callback.onReceive(buffer[0], len, java.util.Arrays.copyOfRange(buffer, 3, len + 3));
                buffer = java.util.Arrays.copyOfRange(buffer, len + 3, buffer.length);
            }
            pending.reset();
            pending.write(buffer, 0, buffer.length);
        }
    }
}

// Stand-in for the Landi card-reader communication SDK (com.landicorp, bundled with the PayPal retail
// SDK), which no registry serves.
package com.landicorp.usb.manager;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.landicorp.usb.parser.ParserThread;

/**
 * Opens the first attached HID-class USB device and exchanges TLV frames (type, 2-byte length,
 * data) with it. Returns 0 on success, a negative code otherwise.
 */
public class UsbDeviceManager {
    public static final int ERROR_NO_DEVICE = -1, ERROR_NO_PERMISSION = -2, ERROR_OPEN = -3, ERROR_NOT_OPEN = -4, ERROR_WRITE = -5;

    private final UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbEndpoint out;
    private ParserThread parser;

    public UsbDeviceManager(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public synchronized int openDevice(UsbCallback callback, ParserThread.UsbMode mode) {
        if (usbManager == null) return ERROR_NO_DEVICE;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getInterfaceCount() == 0 || device.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_HID) continue;
            if (!usbManager.hasPermission(device)) return ERROR_NO_PERMISSION;
            UsbInterface usbInterface = device.getInterface(0);
            UsbEndpoint in = null;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint; else out = endpoint;
            }
            connection = usbManager.openDevice(device);
            if (connection == null || in == null || out == null || !connection.claimInterface(usbInterface, true)) return ERROR_OPEN;
            parser = new ParserThread(connection, in, callback, mode);
            parser.start();
            return 0;
        }
        return ERROR_NO_DEVICE;
    }

    public synchronized int writeDevice(byte type, int len, byte[] data, int timeout) {
        if (connection == null) return ERROR_NOT_OPEN;
        byte[] frame = new byte[len + 3];
        frame[0] = type;
        frame[1] = (byte) (len >> 8);
        frame[2] = (byte) len;
        System.arraycopy(data, 0, frame, 3, len);
        int written = connection.bulkTransfer(out, frame, frame.length, timeout);
        return written < 0 ? ERROR_WRITE : written;
    }
}

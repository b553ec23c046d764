// Stand-in for the Landi card-reader communication SDK (com.landicorp, bundled with the PayPal retail
// SDK), which no registry serves.
package com.landicorp.usb.manager;

public interface UsbCallback {
    void onReceive(byte type, int len, byte[] data);
}

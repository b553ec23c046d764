// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A Miura card reader reached over Bluetooth. */
public interface MiuraBluetoothDevice {
    void connect() throws IOException;
    void close() throws IOException;
    InputStream getInputStream();
    OutputStream getOutputStream();
    boolean isConnected();
    String getAddress();
    String getName();
    boolean isPairedToDevice();
}

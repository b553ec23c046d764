// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

/** A connected card reader. */
public class PaymentDevice {
    final String id;
    final MiuraBluetoothDevice device;

    PaymentDevice(String id, MiuraBluetoothDevice device) {
        this.id = id;
        this.device = device;
    }

    /** The simulated reader runs current firmware, so no update is pending. */
    public DeviceUpdate getPendingUpdate() {
        return null;
    }
}

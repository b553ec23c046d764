// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

public enum ReceiptScreenOrientation {
    portrait(0), landscape(1);

    private final int value;

    ReceiptScreenOrientation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ReceiptScreenOrientation fromInt(int value) {
        for (ReceiptScreenOrientation v : values()) if (v.value == value) return v;
        return null;
    }
}

// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

public enum logLevel {
    debug(0), info(1), warn(2), error(3);

    private final int value;

    logLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static logLevel fromInt(int value) {
        for (logLevel v : values()) if (v.value == value) return v;
        return null;
    }
}

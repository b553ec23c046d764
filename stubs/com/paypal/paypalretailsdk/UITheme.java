// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

public enum UITheme {
    light(0), dark(1);

    private final int value;

    UITheme(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static UITheme fromInt(int value) {
        for (UITheme v : values()) if (v.value == value) return v;
        return null;
    }
}

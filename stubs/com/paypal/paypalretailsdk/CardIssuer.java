// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

public enum CardIssuer {
    Visa(0), MasterCard(1), Amex(2), Discover(3), Maestro(4), PayPal(5);

    private final int value;

    CardIssuer(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CardIssuer fromInt(int value) {
        for (CardIssuer v : values()) if (v.value == value) return v;
        return null;
    }
}

// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

public enum InvoicePaymentMethod {
    NONE(0), CASH(1), CHECK(2), CREDIT_CARD(3), PAYPAL(4);

    private final int value;

    InvoicePaymentMethod(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static InvoicePaymentMethod fromInt(int value) {
        for (InvoicePaymentMethod v : values()) if (v.value == value) return v;
        return null;
    }
}

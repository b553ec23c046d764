// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

public enum SimulatorUseCase {
    CardApproved(0), CardDeclined(1), CancelledOnReader(2);

    private final int value;

    SimulatorUseCase(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SimulatorUseCase fromInt(int value) {
        for (SimulatorUseCase v : values()) if (v.value == value) return v;
        return null;
    }
}

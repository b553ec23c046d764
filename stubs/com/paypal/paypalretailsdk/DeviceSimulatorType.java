// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

public enum DeviceSimulatorType {
    Miura(0);

    private final int value;

    DeviceSimulatorType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DeviceSimulatorType fromInt(int value) {
        for (DeviceSimulatorType v : values()) if (v.value == value) return v;
        return null;
    }
}

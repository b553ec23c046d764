// Stand-in for the PayPal Here SDK's Verifone reader constants (PayPal retail SDK internals), which
// no registry serves.
package com.paypal.heresdk.verifone.common;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class VerifoneConstants {
    /** Bluetooth service UUIDs a Verifone reader advertises (serial port profile). */
    public static final List<UUID> BT_UUID = Arrays.asList(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
}

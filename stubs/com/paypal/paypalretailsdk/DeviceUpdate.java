// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

/** A firmware update a reader has waiting. */
public class DeviceUpdate {
    public interface CompletedCallback {
        void completed(RetailSDKException exception, Boolean offerWasAccepted);
    }

    private final boolean required;

    DeviceUpdate(boolean required) {
        this.required = required;
    }

    public boolean getIsRequired() {
        return required;
    }

    /** No update can be installed here: the offer ends declined. */
    public void offer(CompletedCallback callback) {
        callback.completed(new RetailSDKException("Firmware update unavailable", "update", "No update can be installed on this reader"), false);
    }
}

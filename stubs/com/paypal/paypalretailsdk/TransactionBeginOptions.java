// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

public class TransactionBeginOptions {
    boolean showPromptInCardReader, showPromptInApp;

    public void setShowPromptInCardReader(boolean value) {
        showPromptInCardReader = value;
    }

    public void setShowPromptInApp(boolean value) {
        showPromptInApp = value;
    }
}

// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

public class Merchant {
    final String environment;
    String referrerCode;

    Merchant(String environment) {
        this.environment = environment;
    }

    public void setReferrerCode(String referrerCode) {
        this.referrerCode = referrerCode;
    }
}

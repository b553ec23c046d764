// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

public class SdkCredential {
    final String environment;
    final String accessToken;
    String refreshUrl;

    public SdkCredential(String environment, String accessToken) {
        this.environment = environment;
        this.accessToken = accessToken;
    }

    public void setTokenRefreshCredentials(String refreshUrl) {
        this.refreshUrl = refreshUrl;
    }
}

// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

public class AppInfo {
    final String name, version, build;

    public AppInfo(String name, String version, String build) {
        this.name = name;
        this.version = version;
        this.build = build;
    }
}

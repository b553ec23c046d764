// Stand-in for the PayPal Here SDK device-provider interfaces (PayPal retail SDK internals), which
// no registry serves.
package com.paypal.heresdk.device.providers.model;

/** What a scan looks for; a null or empty list means any. */
public class ReaderConfiguration {
    private final String[] address, name, manufacturerName, connectionType;

    public ReaderConfiguration(String[] address, String[] name, String[] manufacturerName, String[] connectionType) {
        this.address = address;
        this.name = name;
        this.manufacturerName = manufacturerName;
        this.connectionType = connectionType;
    }

    public String[] getAddress() { return address; }
    public String[] getName() { return name; }
    public String[] getManufacturerName() { return manufacturerName; }
}

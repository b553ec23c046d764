// Stand-in for the PayPal Here SDK device-provider interfaces (PayPal retail SDK internals), which
// no registry serves.
package com.paypal.heresdk.device.providers.model;

public class Device {
    private final String name, address, manufacturer;
    private final int type;

    public Device(String name, String address, String manufacturer, int type) {
        this.name = name;
        this.address = address;
        this.manufacturer = manufacturer;
        this.type = type;
    }

    public String id() { return name + "_" + address; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getManufacturer() { return manufacturer; }
    /** Connection type: 1 audio jack, 2 Bluetooth, 3 USB. */
    public int getType() { return type; }
}

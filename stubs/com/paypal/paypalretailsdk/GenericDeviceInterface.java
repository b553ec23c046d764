// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

/** The JS side a generic (provider) reader talks to. */
class GenericDeviceInterface {
    private final V8Object jsInterface;

    GenericDeviceInterface(V8Object jsInterface) {
        this.jsInterface = jsInterface;
    }

    V8Object jsInterface() {
        return jsInterface;
    }
}

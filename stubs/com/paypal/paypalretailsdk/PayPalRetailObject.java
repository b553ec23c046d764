// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

/** A Java object backed by a JS object (impl) of the SDK's engine. */
public class PayPalRetailObject {
    protected V8Object impl;

    protected PayPalRetailObject() {
    }

    protected PayPalRetailObject(V8Object impl) {
        this.impl = impl;
    }

    protected static RetailEngine getEngine() {
        return RetailEngine.get();
    }
}

// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

/** Backed by the JS object of the same name. */
public class SimulationManager extends PayPalRetailObject {
    SimulationManager(V8Object impl) {
        super(impl);
    }
}

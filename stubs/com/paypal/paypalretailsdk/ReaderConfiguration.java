// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.List;

/** Which readers a scan looks for, read from the JS configuration object. */
class ReaderConfiguration extends PayPalRetailObject {
    ReaderConfiguration(V8Object impl) {
        super(impl);
    }

    private List<String> list(String key) {
        if (impl.getType(key) != V8Value.V8_ARRAY) return null;
        V8Array array = (V8Array) impl.getObject(key);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) values.add(String.valueOf(array.get(i)));
        return values;
    }

    public List<String> getAddress() { return list("address"); }
    public List<String> getName() { return list("name"); }
    public List<String> getManufacturerName() { return list("manufacturerName"); }
    public List<String> getConnectionTypeValue() { return list("connectionType"); }

    @Override
    public String toString() {
        return "name=" + getName() + " address=" + getAddress() + " manufacturer=" + getManufacturerName() + " connectionType=" + getConnectionTypeValue();
    }
}

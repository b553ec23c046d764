// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

public class RetailSDKException extends Exception {
    private final String code;
    private final String developerMessage;

    RetailSDKException(String message, String code, String developerMessage) {
        super(message);
        this.code = code;
        this.developerMessage = developerMessage;
    }

    /** From a JS error (message, code, developerMessage). */
    RetailSDKException(V8Object error) {
        this(field(error, "message"), field(error, "code"), field(error, "developerMessage"));
    }

    private static String field(V8Object error, String key) {
        return error.getType(key) == V8Value.STRING ? error.getString(key) : null;
    }

    public String getCode() {
        return code;
    }

    public String getDeveloperMessage() {
        return developerMessage;
    }
}

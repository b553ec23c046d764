// Stand-in for the PayPal Here SDK device-provider interfaces (PayPal retail SDK internals), which
// no registry serves.
package com.paypal.heresdk.device.providers.model;

public class DeviceError {
    private final String code, message;
    private final Exception exception;

    public DeviceError(String code, String message, Exception exception) {
        this.code = code;
        this.message = message;
        this.exception = exception;
    }

    public String getCode() { return code; }
    public String getMessage() { return message; }
    public Exception getException() { return exception; }
}

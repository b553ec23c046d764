/*
 * Parses a login response: success is true only when the top-level JSON has an access_token, and
 * then the whole object fills an Auth.AuthResponse marked saturated.
 */
package com.torrovik.manager.service;

import org.json.JSONObject;

public class ServiceAuthResponse extends ServiceResponse {
    public Auth.AuthResponse item;

    public ServiceAuthResponse(ServiceTask.HttpResponse response) {
        super(response);

        // If jsonObject is null, the exception is swallowed, leaving item null and success as the
        // superclass set it.
        try {
            JSONObject data = this.jsonObject;

            if (data.has("access_token")) {
                this.success = true;
                Auth.AuthResponse item = new Auth.AuthResponse();
                item.fromJSONObject(data);
                item.saturated = true;
                this.item = item;
            } else {
                this.success = false;
            }
        } catch (Exception exception) {
            // Failure
        }
    }
}

/*
 * Parses a single-object response by instantiating the given type through its public no-argument
 * constructor and filling it from the "data" object, then marking it saturated.
 */
package com.torrovik.manager.service;

import android.util.Log;

import org.json.JSONObject;

public class ServiceGetResponse<Type> extends ServiceResponse {
    private static final String TAG = "Torrovik::" + "ServiceGetResponse";
    public Type item;

    public ServiceGetResponse(ServiceTask.HttpResponse response, Class type) {
        super(response);

        try {
            JSONObject data = this.jsonObject.getJSONObject("data");
            ServiceObject item = (ServiceObject) type.getConstructor().newInstance();
            item.fromJSONObject(data);
            item.saturated = true;
            this.item = (Type) item;
        } catch (Exception exception) {
            Log.d(TAG, "e: " + exception.toString());
        }
    }
}

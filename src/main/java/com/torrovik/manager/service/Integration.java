/*
 * Forwards a caller's parameters as an authenticated POST to the service's request endpoint, for
 * the integration named by guid.
 */
package com.torrovik.manager.service;

import java.util.HashMap;

public class Integration extends ServiceModel {

    /**
     * Every value in params must be a String, because each one is cast when the request is built;
     * any other type throws ClassCastException at that point. The caller's handler receives the
     * raw ServiceResponse directly.
     */
    public void request(final String guid, final HashMap<String, Object> params, final ServiceTaskResponseHandler<ServiceResponse> taskResponseHandler) {
        new ServiceTask<>(new ServiceTaskHandler<ServiceResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost p = new Auth.HttpPost(getModelBaseURL() + "/request?guid=" + guid);
                for (String key:params.keySet()) {
                    p.addPostParam(key, (String)params.get(key));
                }
                return p;
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse httpResponse) {
                return new ServiceResponse(httpResponse);
            }
        }, taskResponseHandler).executeOnExecutor(getExecutor());
    }

}

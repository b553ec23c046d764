/*
 * Fetches version information from the service's /versions endpoint with an authenticated GET. The
 * reply is parsed into Versions, whose android entry carries a version number, a name and two
 * update URLs.
 */
package com.torrovik.manager.service;

public class Apps extends ServiceModel {
    private static final String TAG = "Torrovik::" + Apps.class.getSimpleName();

    public void versions(ServiceTaskResponseHandler<ServiceGetResponse<Versions>> responseHandler) {
        new ServiceTask<ServiceGetResponse<Versions>>(new ServiceTaskHandler<ServiceGetResponse<Versions>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/versions");
            }

            // There is no try/catch here, unlike the Alert calls, so a parse exception propagates
            // out of getResponse into ServiceTask.
            @Override
            public ServiceGetResponse<Versions> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<Versions>(response, Versions.class);
            }
        }, responseHandler).executeOnExecutor(getExecutor(), new Void[0]);
    }

    /**
     * Only an android entry is read from the versions payload.
     */
    public static class Versions extends ServiceObject {
        public Info android;

        public static class Info extends ServiceObject {
            public Integer version;
            public String name;
            public String updateUrlSystem;
            public String updateUrlWeb;
        }
    }
}

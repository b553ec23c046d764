package com.torrovik.manager.service;

/**
 * One news entry about the app (listed by UpdatesActivity); newsCount gives how many are new.
 */
public class Updates extends ServiceModel {
    public Integer idUpdates;
    public String title;
    public String dateLabel;
    public String content;
    public String url;

    public void newsCount(ServiceTaskResponseHandler<ServiceGetResponse<NewsCount>> responseHandler) {
        new ServiceTask<ServiceGetResponse<NewsCount>>(new ServiceTaskHandler<ServiceGetResponse<NewsCount>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/newsCount");
            }

            @Override
            public ServiceGetResponse<NewsCount> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<NewsCount>(response, NewsCount.class);
            }
        }, responseHandler).executeOnExecutor(getExecutor(), new Void[0]);
    }

    public static class NewsCount extends ServiceObject {
        public Integer count;
    }
}

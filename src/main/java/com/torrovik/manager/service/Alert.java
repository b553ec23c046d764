/*
 * Models one alert record from the service and makes three authenticated GET calls against the
 * alert endpoint: read the total and unread counts, mark this alert read by its idAlert, and mark
 * every alert read. Each call gives a ServiceTask a handler that builds the request and converts
 * the HTTP response, then runs the task on the executor from getExecutor. Results reach the caller
 * only through the response handler it passes in. The nested Counts, Action and
 * InstantiatedModelData classes hold the parsed parts of the payload.
 */
package com.torrovik.manager.service;

import java.util.ArrayList;

public class Alert extends ServiceModel {
    private static final String TAG = "Torrovik::" + Alert.class.getSimpleName();

    /**
     * Codes compared against the type field; no constant is declared for 5, so a type of 5 matches
     * none of them.
     */
    public static final Integer TYPE_CUSTOMER_NEW_RESERVATION = 1;
    public static final Integer TYPE_CUSTOMER_CANCEL_RESERVATION = 2;
    public static final Integer TYPE_CUSTOMER_CHECKIN = 3;
    public static final Integer TYPE_ONLINE_PAYMENT = 4;
    public static final Integer TYPE_SMS_LOW = 6;
    public static final Integer TYPE_SUBSCRIPTION_PAYMENT_SUCCESS = 7;
    public static final Integer TYPE_SUBSCRIPTION_PAYMENT_FAILED = 8;

    public Integer idAlert;
    public Integer type;
    public String dateLabel;
    public String infoLabel;
    public Boolean readForCurrentUser;
    public Action primaryAction;
    public ArrayList<Action> secondaryActions;
    public InstantiatedModelData instantiatedModelData;

    /**
     * Sends GET to the model base URL plus /counts. If building the ServiceGetResponse throws,
     * getResponse returns null instead of letting the exception leave the handler.
     */
    public void counts(ServiceTaskResponseHandler<ServiceGetResponse<Counts>> responseHandler) {
        new ServiceTask<ServiceGetResponse<Counts>>(new ServiceTaskHandler<ServiceGetResponse<Counts>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/counts");
            }

            @Override
            public ServiceGetResponse<Counts> getResponse(ServiceTask.HttpResponse response) {
                try {
                    return new ServiceGetResponse<Counts>(response, Counts.class);
                } catch(Exception ex) {
                    return null;
                }
            }
        }, responseHandler).executeOnExecutor(getExecutor(), new Void[0]);
    }

    /**
     * Depends on idAlert being set. It is concatenated into the query without encoding, so a null
     * idAlert sends the literal text id=null.
     */
    public void markRead(ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        new ServiceTask<ServiceResponse>(new ServiceTaskHandler<ServiceResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/markRead?id=" + idAlert);
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse response) {
                // Same pattern as counts: any exception while wrapping the response becomes a null
                // return.
                try {
                    return new ServiceResponse(response);
                } catch(Exception ex) {
                    return null;
                }
            }
        }, responseHandler).executeOnExecutor(getExecutor(), new Void[0]);
    }

    /**
     * Does not read idAlert, so a freshly created Alert instance can make this call.
     */
    public void markAllRead(ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        new ServiceTask<ServiceResponse>(new ServiceTaskHandler<ServiceResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/markAllRead");
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse response) {
                try {
                    return new ServiceResponse(response);
                } catch(Exception ex) {
                    return null;
                }
            }
        }, responseHandler).executeOnExecutor(getExecutor(), new Void[0]);
    }

    /**
     * Payload of the counts call; total and unread are left as delivered by the service.
     */
    public static class Counts extends ServiceObject {
        public Integer total;
        public Integer unread;
    }

    /**
     * Describes one action attached to an alert. An alert has at most one primaryAction and a list
     * of secondaryActions, all of this type.
     */
    public static class Action extends ServiceObject {
        public String name;
        public String url;
        public String webUrl;
        public Boolean webIsModal;
        public String open;
        public Boolean background;
        public Data data;

        /**
         * Ids of the records an action points at; any of them may be absent from the payload and
         * stay null.
         */
        public static class Data extends ServiceObject {
            public Integer customer;
            public Integer reservation;
            public Integer order;
            public Integer date;
        }
    }

    /**
     * Full records attached to the alert, as opposed to the bare ids carried in Action.Data.
     */
    public static class InstantiatedModelData extends ServiceObject {
        public Customer customer;
        public Reservation reservation;
        public Order order;
    }
}

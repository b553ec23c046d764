/*
 * Client-side model of a customer's filled-in form, linking a form to a customer and optionally a
 * reservation, with helpers that read its request and lock state and derive a scheduled send time
 * from the reservation start. Each remote call builds an authenticated GET from the model base URL
 * and this object's ids. It runs the call as a ServiceTask on getExecutor() and parses the body
 * into a ServiceGetResponse or ServiceResponse. On success, request, requestUpdate and reopen also
 * copy the returned item into this instance, mark it saturated and post a notification before the
 * caller's handler runs. The defaults and email calls pass results straight through.
 */
package com.torrovik.manager.service;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.NotificationCenter;

import java.util.ArrayList;
import java.util.Date;

public class CustomerForm extends ServiceModel {

    /**
     * Notification names for added, updated and deleted events; the code here posts through
     * getAddedNotificationName and getUpdatedNotificationName rather than reading these constants
     * directly.
     */
    public static final String CustomerFormAddedNotification = "CustomerFormAddedNotification";
    public static final String CustomerFormUpdatedNotification = "CustomerFormUpdatedNotification";
    public static final String CustomerFormDeletedNotification = "CustomerFormDeletedNotification";

    /**
     * Values held in requestState; REQUESTED and UPDATE_REQUESTED both count as requested, and
     * SCHEDULED makes scheduledTime derive a time from the reservation start.
     */
    public static final int REQUEST_STATE_NONE = 0;
    public static final int REQUEST_STATE_REQUESTED = 1;
    public static final int REQUEST_STATE_COMPLETED = 2;
    public static final int REQUEST_STATE_UPDATE_REQUESTED = 3;
    public static final int REQUEST_STATE_SCHEDULED = 4;

    /**
     * Values held in state; of these, only LOCKED makes canRequest return false.
     */
    public static final int STATE_OPEN = 0;
    public static final int STATE_LOCKED = 1;
    public static final int STATE_REOPENED = 2;

    public Integer idCustomerForm;
    public Integer idForm;
    public Integer idCustomer;
    public Integer idReservation;
    public Integer idReservationCustomer;
    /**
     * One of the REQUEST_STATE_* codes; the predicates below compare it with int constants, which
     * unboxes it, so it must be non-null when they are called.
     */
    public Integer requestState;
    /**
     * Hours passed with the reservation start to DateUtils.addHours in scheduledTime; null counts
     * as 0.
     */
    public Integer requestScheduleOffset;
    /**
     * One of the STATE_* codes, read by canRequest, which likewise unboxes it and needs it
     * non-null.
     */
    public Integer state;
    public Boolean consentAccepted = false;
    public ArrayList<FormItem> formItems;

    @ServiceObjectJsonIgnore
    public Form form;
    @ServiceObjectJsonIgnore
    public Customer customer;
    /**
     * Either reservation or reservationCustomer.reservation supplies the start time for
     * scheduledTime; reservation wins when both are set.
     */
    @ServiceObjectJsonIgnore
    public Reservation reservation;
    @ServiceObjectJsonIgnore
    public ReservationCustomer reservationCustomer;
    /**
     * Sent as prefill=1 or prefill=0 by defaults and request.
     */
    @ServiceObjectJsonIgnore
    public boolean prefill;
    @ServiceObjectJsonIgnore
    public String createdLabel;
    @ServiceObjectJsonIgnore
    public String modifiedLabel;

    /**
     * True for REQUESTED and UPDATE_REQUESTED alike, so a form awaiting a first answer and one
     * awaiting a revision are treated the same.
     */
    public Boolean isRequested() {
        return (this.requestState == REQUEST_STATE_REQUESTED || this.requestState == REQUEST_STATE_UPDATE_REQUESTED);
    }

    public Boolean isScheduled() {
        return (this.requestState == REQUEST_STATE_SCHEDULED);
    }

    /**
     * Hides contents only while a first request is pending or scheduled; NONE, COMPLETED and
     * UPDATE_REQUESTED all return true.
     */
    public Boolean showContents() {
        return (this.requestState != REQUEST_STATE_REQUESTED && this.requestState != REQUEST_STATE_SCHEDULED);
    }

    /**
     * Open and reopened forms can be requested; LOCKED or any other code returns false.
     */
    public Boolean canRequest() {
        return (this.state == STATE_OPEN || this.state == STATE_REOPENED);
    }

    /**
     * Returns null unless the form is scheduled and a reservation start can be reached through
     * reservation or reservationCustomer.
     */
    public Date scheduledTime() {
        if (this.isScheduled()) {
            // A missing offset falls back to 0 hours rather than failing, so the start time and 0
            // are passed on.
            Integer hours = (this.requestScheduleOffset != null ? this.requestScheduleOffset : 0);
            // The direct reservation is checked first; the reservation customer's reservation is
            // used only when reservation is null.
            if (this.reservation != null) {
                return DateUtils.addHours(this.reservation.startTimeUTC, hours);
            }
            else if (this.reservationCustomer != null && this.reservationCustomer.reservation != null) {
                return DateUtils.addHours(this.reservationCustomer.reservation.startTimeUTC, hours);
            }
        }
        return null;
    }

    /**
     * Formats scheduledTime with DateUtils.formatDateTime and passes null through when there is no
     * scheduled time.
     */
    public String scheduledTimeLabel() {
        Date time = scheduledTime();
        if (time != null) {
            return DateUtils.formatDateTime(time);
        }
        return null;
    }

    /**
     * Asks the /new endpoint for a form built from idForm and idCustomer; unlike request, it
     * leaves this object untouched and posts no notification, handing the parsed response straight
     * to the caller.
     */
    @Override
    public <Type> void defaults(ServiceTaskResponseHandler<ServiceGetResponse<Type>> responseHandler) {
        ServiceTaskHandler<ServiceGetResponse<Type>> handler = new ServiceTaskHandler<ServiceGetResponse<Type>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                // idForm and idCustomer are always appended, so both should be set; the
                // reservation ids are added only when present. Example: form 5, customer 9,
                // prefill false and no reservation give the base URL plus
                // /new?form=5&customer=9&prefill=0.
                String url = getModelBaseURL() +
                        "/new?" +
                        "form=" + idForm +
                        "&customer=" + idCustomer +
                        "&prefill=" + (prefill ? "1" : "0");
                if (idReservation != null) {
                    url += ("&reservation=" + idReservation);
                }
                if (idReservationCustomer != null) {
                    url += ("&reservationCustomer=" + idReservationCustomer);
                }
                return new Auth.HttpGet(url);
            }
            @Override
            public ServiceGetResponse<Type> getResponse(ServiceTask.HttpResponse response) {
                // Any parsing exception is swallowed and reported to the task as a null result;
                // the body is always parsed as CustomerForm, whatever Type is.
                try {
                    return new ServiceGetResponse<Type>(response, CustomerForm.class);
                }
                catch (Exception ex) {
                    return null;
                }
            }
        };
        new ServiceTask<ServiceGetResponse<Type>>(handler, responseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Sends the same query as defaults to /request, then wraps the caller's handler so a success
     * updates this instance and posts the added notification.
     */
    public void request(ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>> responseHandler) {
        // build the request and parse the response
        ServiceTaskHandler<ServiceGetResponse<CustomerForm>> handler = new ServiceTaskHandler<ServiceGetResponse<CustomerForm>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                // Same parameters and optional reservation ids as defaults; only the path differs.
                String url = getModelBaseURL() +
                        "/request?" +
                        "form=" + idForm +
                        "&customer=" + idCustomer +
                        "&prefill=" + (prefill ? "1" : "0");
                if (idReservation != null) {
                    url += ("&reservation=" + idReservation);
                }
                if (idReservationCustomer != null) {
                    url += ("&reservationCustomer=" + idReservationCustomer);
                }
                return new Auth.HttpGet(url);
            }
            @Override
            public ServiceGetResponse<CustomerForm> getResponse(ServiceTask.HttpResponse response) {
                try {
                    return new ServiceGetResponse<CustomerForm>(response, CustomerForm.class);
                }
                catch (Exception ex) {
                    return null;
                }
            }
        };
        // handle the response from the service
        ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>> wrapperResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<CustomerForm> response) {
                // update this object
                fromServiceObject(response.item);
                // The instance is filled and flagged saturated before the notification and the
                // caller's handler run, so both see the new state.
                saturated = true;
                // and notify the world
                NotificationCenter.getInstance().postNotification(getAddedNotificationName(), response.item);
                // send to handler
                responseHandler.onTaskCompleted(response);
            }
            @Override
            public void onError(Exception ex) {
                // Errors are forwarded unchanged, leaving this object and its saturated flag as
                // they were.
                responseHandler.onError(ex);
            }
        };
        // create task and fire it up
        new ServiceTask<ServiceGetResponse<CustomerForm>>(handler, wrapperResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Calls /requestUpdate for the existing form identified by idCustomerForm, which must be set;
     * on success it copies the result into this instance and posts the updated notification, not
     * the added one.
     */
    public void requestUpdate(ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>> responseHandler) {
        // build the request and parse the response
        ServiceTaskHandler<ServiceGetResponse<CustomerForm>> handler = new ServiceTaskHandler<ServiceGetResponse<CustomerForm>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                String url = getModelBaseURL() +
                        "/requestUpdate?" +
                        "id=" + idCustomerForm;
                return new Auth.HttpGet(url);
            }
            @Override
            public ServiceGetResponse<CustomerForm> getResponse(ServiceTask.HttpResponse response) {
                try {
                    return new ServiceGetResponse<CustomerForm>(response, CustomerForm.class);
                }
                catch (Exception ex) {
                    return null;
                }
            }
        };
        // handle the response from the service
        ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>> wrapperResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<CustomerForm> response) {
                // update this object
                fromServiceObject(response.item);
                saturated = true;
                // and notify the world
                NotificationCenter.getInstance().postNotification(getUpdatedNotificationName(), response.item);
                // send to handler
                responseHandler.onTaskCompleted(response);
            }
            @Override
            public void onError(Exception ex) {
                // A failure leaves this instance unchanged.
                responseHandler.onError(ex);
            }
        };
        // create task and fire it up
        new ServiceTask<ServiceGetResponse<CustomerForm>>(handler, wrapperResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Calls /reopen for idCustomerForm; response handling matches requestUpdate, including the
     * updated notification, so listeners cannot tell the two apart by notification name.
     */
    public void reopen(ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>> responseHandler) {
        // build the request and parse the response
        ServiceTaskHandler<ServiceGetResponse<CustomerForm>> handler = new ServiceTaskHandler<ServiceGetResponse<CustomerForm>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                String url = getModelBaseURL() +
                        "/reopen?" +
                        "id=" + idCustomerForm;
                return new Auth.HttpGet(url);
            }
            @Override
            public ServiceGetResponse<CustomerForm> getResponse(ServiceTask.HttpResponse response) {
                try {
                    return new ServiceGetResponse<CustomerForm>(response, CustomerForm.class);
                }
                catch (Exception ex) {
                    return null;
                }
            }
        };
        // handle the response from the service
        ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>> wrapperResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<CustomerForm> response) {
                // update this object
                fromServiceObject(response.item);
                // Server values, including the state read by canRequest, are copied in before
                // saturated is set.
                saturated = true;
                // and notify the world
                NotificationCenter.getInstance().postNotification(getUpdatedNotificationName(), response.item);
                // send to handler
                responseHandler.onTaskCompleted(response);
            }
            @Override
            public void onError(Exception ex) {
                responseHandler.onError(ex);
            }
        };
        // create task and fire it up
        new ServiceTask<ServiceGetResponse<CustomerForm>>(handler, wrapperResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Calls the /email endpoint for idCustomerForm and returns only a plain ServiceResponse; no
     * local fields change and no notification is posted.
     */
    public void email(ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        ServiceTaskHandler<ServiceResponse> handler = new ServiceTaskHandler<ServiceResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/email?id=" + idCustomerForm);
            }
            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse response) {
                // As in the other calls, a parsing exception becomes a null result.
                try {
                    return new ServiceResponse(response);
                }
                catch (Exception ex) {
                    return null;
                }
            }
        };
        new ServiceTask<ServiceResponse>(handler, responseHandler).executeOnExecutor(getExecutor());
    }
}

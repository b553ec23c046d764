/*
 * Client-side record of one customer's place on a reservation, whose action methods each send one
 * Auth.HttpGet to a path under getModelBaseURL() and report back through a
 * ServiceTaskResponseHandler. Every action except email copies idReservationCustomer into a final
 * local before building its ServiceTask, so the URL uses the id held at call time. On success,
 * most actions hand response.item to fromServiceObject (delete does not), then post notifications
 * through the NotificationCenter singleton, and only then forward the response to the caller.
 * Errors go straight to the caller's onError and post no notification.
 */
package com.torrovik.manager.service;

import com.torrovik.manager.NotificationCenter;

import java.util.ArrayList;

public class ReservationCustomer extends ServiceModel {
    /**
     * Notification keys posted with response.item. The updated key is posted by every action here
     * except email, and the deleted key only by cancel and delete.
     */
    public static final String ReservationCustomerUpdatedNotification = "ReservationCustomerUpdatedNotification";
    public static final String ReservationCustomerDeletedNotification = "ReservationCustomerDeletedNotification";
    public static final String ReservationCustomerAddedNotification = "ReservationCustomerAddedNotification";


    /**
     * Read by every action except email. Because it is copied when the action is called, changing
     * it afterwards does not alter the URL of an action already started.
     */
    public Integer idReservationCustomer;
    public Boolean noShow;
    public Boolean checkedIn;
    public Boolean isPaid;
    public Double price;

    @ServiceObjectJsonIgnore
    public String priceLabel;
    public Integer status;
    @ServiceObjectJsonIgnore
    public String statusLabel;

    @ServiceObjectJsonIgnore
    public Customer customer;

    @ServiceObjectJsonIgnore
    public CustomerPass customerPass;
    @ServiceObjectJsonIgnore
    public ArrayList<CustomerPass> validPasses;
    @ServiceObjectJsonIgnore
    public Order order;

    @ServiceObjectJsonIgnore
    public Reservation reservation;
    public Integer idReservationStatusType;
    @ServiceObjectJsonIgnore
    public ReservationStatusType statusType;
    public ArrayList<CustomField> customFields;
    public Integer customerRequestType;
    public String notes;

    @ServiceObjectJsonIgnore
    public Boolean customerConfirmed;
    /**
     * Holds the nested ReservationResource declared at the bottom of this class.
     * ReservationService instead uses Reservation.ReservationResource, which is a different type
     * with the same simple name.
     */
    public ArrayList<ReservationResource> resources;

    @ServiceObjectJsonIgnore
    public ArrayList<RelatedForm> relatedForms;
    @ServiceObjectJsonIgnore
    public ArrayList<CustomerForm> forms;

    @ServiceObjectJsonIgnore
    public Boolean deleted;


    public ReservationCustomer() {
    }

    /**
     * Delegates to the static Reservation.requestTypeLabel, so this label always matches what that
     * method gives for the same customerRequestType value, including when it is null.
     */
    public String customerRequestTypeLabel() {
        return Reservation.requestTypeLabel(customerRequestType);
    }

    /**
     * sendEmail is encoded as 1 or 0. For example, id 42 with sendEmail true builds
     * getModelBaseURL() + "/cancel?id=42&sendEmail=1". Unlike unCancel, success posts the updated
     * notification and then the deleted one.
     */
    public void cancel(final boolean sendEmail, final ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>> responseHandler) {
        final Integer reservationCustomerId = idReservationCustomer;
        ServiceTask<ServiceGetResponse<ReservationCustomer>> task = new ServiceTask<ServiceGetResponse<ReservationCustomer>>(new ServiceTaskHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                String url = getModelBaseURL() + "/cancel?id=" + String.valueOf(reservationCustomerId) + "&sendEmail=" + ((sendEmail) ? "1" : "0");
                return new Auth.HttpGet(url);
            }

            @Override
            public ServiceGetResponse<ReservationCustomer> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<ReservationCustomer>(response, ReservationCustomer.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                // Runs before the notifications, so a listener that reads this same instance sees
                // it after fromServiceObject has been applied.
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationCustomerUpdatedNotification, response.item);
                NotificationCenter.getInstance().postNotification(ReservationCustomerDeletedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        });
        // Nothing is sent before this call. The task runs on the executor from getExecutor(), and
        // this method returns without calling responseHandler itself.
        task.executeOnExecutor(getExecutor());
    }

    /**
     * Uses the same /cancel path with undo=1 and a fixed sendEmail=0, so id 42 gives
     * "/cancel?id=42&sendEmail=0&undo=1". Only the updated notification is posted, never the
     * deleted one.
     */
    public void unCancel(final ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>> responseHandler) {
        final Integer reservationCustomerId = idReservationCustomer;
        ServiceTask<ServiceGetResponse<ReservationCustomer>> task = new ServiceTask<ServiceGetResponse<ReservationCustomer>>(new ServiceTaskHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                String url = getModelBaseURL() + "/cancel?id=" + String.valueOf(reservationCustomerId) + "&sendEmail=" + String.valueOf(0) + "&undo=" + String.valueOf(1);
                return new Auth.HttpGet(url);
            }

            @Override
            public ServiceGetResponse<ReservationCustomer> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<ReservationCustomer>(response, ReservationCustomer.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationCustomerUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        });
        task.executeOnExecutor(getExecutor());
    }

    /**
     * Overrides ServiceModel.delete with a GET to /delete. The reply is built as
     * ServiceGetResponse<ReservationCustomer>, and passing it to a ServiceResponse handler
     * compiles only because that type is a ServiceResponse. fromServiceObject is not called, so
     * this instance keeps its old fields. Listeners get the updated notification and then the
     * deleted one.
     */
    @Override
    public void delete(final ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        final Integer reservationCustomerId = idReservationCustomer;
        ServiceTask<ServiceGetResponse<ReservationCustomer>> task = new ServiceTask<ServiceGetResponse<ReservationCustomer>>(new ServiceTaskHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                String url = getModelBaseURL() + "/delete?id=" + String.valueOf(reservationCustomerId);
                return new Auth.HttpGet(url);
            }

            @Override
            public ServiceGetResponse<ReservationCustomer> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<ReservationCustomer>(response, ReservationCustomer.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                NotificationCenter.getInstance().postNotification(ReservationCustomerUpdatedNotification, response.item);
                NotificationCenter.getInstance().postNotification(ReservationCustomerDeletedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        });
        task.executeOnExecutor(getExecutor());
    }

    /**
     * Shorthand for checkIn(true, null, handler), which sends findPass=1 with an empty
     * customerPass parameter, e.g. "/checkIn?id=42&findPass=1&customerPass=".
     */
    public void checkIn(ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>> responseHandler) {
        checkIn(true, null, responseHandler);
    }

    /**
     * findPass becomes 1 or 0, and customerPass becomes its idCustomerPass or nothing when null.
     * For example, id 42, findPass false and a pass whose idCustomerPass is 7 give
     * "/checkIn?id=42&findPass=0&customerPass=7".
     */
    public void checkIn(final boolean findPass, final CustomerPass customerPass, final ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>> responseHandler) {
        final Integer reservationCustomerId = idReservationCustomer;
        ServiceTask<ServiceGetResponse<ReservationCustomer>> task = new ServiceTask<ServiceGetResponse<ReservationCustomer>>(new ServiceTaskHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                String url = getModelBaseURL() + "/checkIn?id=" + reservationCustomerId + "&findPass=" + String.valueOf((findPass) ? 1 : 0) + "&customerPass=" + ((customerPass != null) ? customerPass.idCustomerPass : "");
                return new Auth.HttpGet(url);
            }

            @Override
            public ServiceGetResponse<ReservationCustomer> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<ReservationCustomer>(response, ReservationCustomer.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationCustomerUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        });
        task.executeOnExecutor(getExecutor());
    }

    /**
     * Uses the same /checkIn path with undo=1, findPass=0 and an empty customerPass. For id 42
     * this gives "/checkIn?id=42&findPass=0&customerPass=&undo=1".
     */
    public void unCheckIn(final ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>> responseHandler) {
        final Integer reservationCustomerId = idReservationCustomer;
        ServiceTask<ServiceGetResponse<ReservationCustomer>> task = new ServiceTask<ServiceGetResponse<ReservationCustomer>>(new ServiceTaskHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                String url = getModelBaseURL() + "/checkIn?id=" + String.valueOf(reservationCustomerId) + "&findPass=" + String.valueOf(0) + "&customerPass=&undo=" + String.valueOf(1);
                return new Auth.HttpGet(url);
            }

            @Override
            public ServiceGetResponse<ReservationCustomer> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<ReservationCustomer>(response, ReservationCustomer.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationCustomerUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        });
        task.executeOnExecutor(getExecutor());
    }

    /**
     * Sends /noShow?id=… with no undo flag. unNoShow below sends the same path with undo=1, and
     * both post only the updated notification.
     */
    public void noShow(final ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>> responseHandler) {
        final Integer reservationCustomerId = idReservationCustomer;
        ServiceTask<ServiceGetResponse<ReservationCustomer>> task = new ServiceTask<ServiceGetResponse<ReservationCustomer>>(new ServiceTaskHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                String url = getModelBaseURL() + "/noShow?id=" + String.valueOf(reservationCustomerId);
                return new Auth.HttpGet(url);
            }

            @Override
            public ServiceGetResponse<ReservationCustomer> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<ReservationCustomer>(response, ReservationCustomer.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationCustomerUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        });
        task.executeOnExecutor(getExecutor());
    }

    public void unNoShow(final ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>> responseHandler) {
        final Integer reservationCustomerId = idReservationCustomer;
        ServiceTask<ServiceGetResponse<ReservationCustomer>> task = new ServiceTask<ServiceGetResponse<ReservationCustomer>>(new ServiceTaskHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                String url = getModelBaseURL() + "/noShow?id=" + String.valueOf(reservationCustomerId) + "&undo=" + String.valueOf(1);
                return new Auth.HttpGet(url);
            }

            @Override
            public ServiceGetResponse<ReservationCustomer> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<ReservationCustomer>(response, ReservationCustomer.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationCustomerUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        });
        task.executeOnExecutor(getExecutor());
    }

    /**
     * Encodes sendEmail as 1 or 0, the same way cancel does, but posts only the updated
     * notification on success.
     */
    public void confirm(final boolean sendEmail, final ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>> responseHandler) {
        final Integer reservationCustomerId = idReservationCustomer;
        ServiceTask<ServiceGetResponse<ReservationCustomer>> task = new ServiceTask<ServiceGetResponse<ReservationCustomer>>(new ServiceTaskHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                String url = getModelBaseURL() + "/confirm?id=" + String.valueOf(reservationCustomerId) + "&sendEmail=" + ((sendEmail) ? "1" : "0");
                return new Auth.HttpGet(url);
            }

            @Override
            public ServiceGetResponse<ReservationCustomer> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<ReservationCustomer>(response, ReservationCustomer.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationCustomerUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        });
        task.executeOnExecutor(getExecutor());
    }

    /**
     * Unlike the other actions, reads the id from getObjectID() when the request is built, not
     * from idReservationCustomer at call time, and appends type to the URL as given. The plain
     * ServiceResponse goes straight to the caller's handler, so this object is not refreshed and
     * no notification is posted.
     */
    public void email(final String type, ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        ServiceTask<ServiceResponse> task = new ServiceTask<ServiceResponse>(new ServiceTaskHandler<ServiceResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                String url = getModelBaseURL() + "/email?id=" + String.valueOf(getObjectID()) + "&type=" + type;
                return new Auth.HttpGet(url);
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse response) {
                return new ServiceResponse(response);
            }
        }, responseHandler);
        task.executeOnExecutor(getExecutor());
    }

    /**
     * Pairs an Employee, held in resource, with a Service.ServiceResource. The resources list
     * above holds these pairs.
     */
    public static class ReservationResource extends ServiceObject {
        public Employee resource;
        public Service.ServiceResource serviceResource;
    }

    /**
     * Pairs a CustomerForm with a Service.ServiceForm. The relatedForms list above holds these
     * pairs.
     */
    public static class RelatedForm extends ServiceObject {
        public CustomerForm customerForm;
        public Service.ServiceForm serviceForm;
    }
}

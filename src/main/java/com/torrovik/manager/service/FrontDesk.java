/*
 * Sends reservation-customer requests to the service as authenticated GET calls and passes on the
 * results. Each method builds a URL under getModelBaseURL() and parses the reply into a
 * ServiceGetResponse. On success it first passes the returned item to fromServiceObject, then
 * posts NotificationCenter notifications about the changed objects, and only then calls the
 * caller's handler. Errors skip those steps and go straight to the caller's onError.
 */
package com.torrovik.manager.service;

import com.torrovik.manager.NotificationCenter;

public class FrontDesk extends ServiceModel {

    /**
     * The reply shape for both check-in calls: an order and a reservation customer returned
     * together, each announced in its own notification.
     */
    public static class ReservationCustomerCheckin extends ServiceObject {
        public Order order;
        public ReservationCustomer reservationCustomer;
    }

    /**
     * Checks a reservation customer in with a single purchase at the given price. Values are added
     * to the query string as they are: price goes through String.valueOf, so 12.5 is sent as
     * "12.5" and a null price as "null".
     */
    public void reservationCustomerCheckinBuySingle(final ReservationCustomer reservationCustomer, final Double price, final ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomerCheckin>> responseHandler) {
        new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<ReservationCustomerCheckin>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/reservationCustomerCheckinBuySingle?reservationCustomer=" + reservationCustomer.idReservationCustomer + "&price=" + String.valueOf(price));
            }

            @Override
            public ServiceGetResponse<ReservationCustomerCheckin> getResponse(ServiceTask.HttpResponse httpResponse) {
                ServiceGetResponse<ReservationCustomerCheckin> r = new ServiceGetResponse<>(httpResponse, ReservationCustomerCheckin.class);
                return r;
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomerCheckin>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomerCheckin> response) {
                fromServiceObject(response.item);
                // The order notification is posted before the reservation-customer one, and both
                // come before the caller's handler runs.
                NotificationCenter.getInstance().postNotification("OrderUpdatedNotification", response.item.order);
                NotificationCenter.getInstance().postNotification("ReservationCustomerUpdatedNotification", response.item.reservationCustomer);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e) {
                responseHandler.onError(e);
            }
        }).executeOnExecutor(getExecutor());
    }

    /**
     * Follows the same flow as the single purchase, with pass.idPass added to the query. pass and
     * reservationCustomer must be non-null, because their ids are read when the request is built.
     */
    public void reservationCustomerCheckinBuyPass(final ReservationCustomer reservationCustomer, final Pass pass, final Double price, final ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomerCheckin>> responseHandler) {
        new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<ReservationCustomerCheckin>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/reservationCustomerCheckinBuyPass?reservationCustomer=" + reservationCustomer.idReservationCustomer + "&pass=" + pass.idPass + "&price=" + String.valueOf(price));
            }

            @Override
            public ServiceGetResponse<ReservationCustomerCheckin> getResponse(ServiceTask.HttpResponse httpResponse) {
                ServiceGetResponse<ReservationCustomerCheckin> r = new ServiceGetResponse<>(httpResponse, ReservationCustomerCheckin.class);
                return r;
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomerCheckin>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomerCheckin> response) {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification("OrderUpdatedNotification", response.item.order);
                NotificationCenter.getInstance().postNotification("ReservationCustomerUpdatedNotification", response.item.reservationCustomer);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e) {
                responseHandler.onError(e);
            }
        }).executeOnExecutor(getExecutor());
    }

    /**
     * Adds a customer to a reservation. The query carries the reservation's id and date and the
     * customer's id, and the date is added through its string form.
     */
    public void reservationAddCustomer(final Reservation reservation, final Customer customer, final ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>> responseHandler) {
        new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/reservationAddCustomer?reservation=" + reservation.idReservation + "&date=" + reservation.date + "&customer=" + customer.idCustomer);
            }

            @Override
            public ServiceGetResponse<ReservationCustomer> getResponse(ServiceTask.HttpResponse httpResponse) {
                ServiceGetResponse<ReservationCustomer> r = new ServiceGetResponse<>(httpResponse, ReservationCustomer.class);
                return r;
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                fromServiceObject(response.item);
                // Unlike the check-in calls, one notification carries the whole returned
                // ReservationCustomer.
                NotificationCenter.getInstance().postNotification("ReservationCustomerAddedNotification", response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e) {
                responseHandler.onError(e);
            }
        }).executeOnExecutor(getExecutor());
    }

}

/*
 * Models one booking and runs its remote actions, each through a ServiceTask that pairs a request
 * builder with a response parser, is started on getExecutor(), and reports back through the
 * caller's handler. Most state-changing actions copy the server's returned reservation into this
 * object with fromServiceObject, then post a NotificationCenter notification, then call the
 * caller's handler, so observers see the model already updated. The local helpers work in minutes:
 * they derive finish and next-service times and a start–end label from startTime, duration,
 * processing, finishing and the buffer fields. The nested classes are payloads for the front desk,
 * recurrence and options calls.
 */
package com.torrovik.manager.service;

import com.torrovik.manager.NotificationCenter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * The Integer and Boolean wrapper fields are unboxed by several methods, so a null in a field a
 * method reads throws NullPointerException there; the constructor gives only six Boolean flags a
 * non-null start.
 */
public class Reservation extends ServiceModel
{
    public static final int		STATUS_UNCONFIRMED      = 0;
    public static final int		STATUS_CONFIRMED        = 1;
    public static final int		STATUS_CANCELLED        = 2;

    /**
     * The values of serviceType: calculateFinishTime and calculateNextServiceTime branch only on
     * these two. Any other value leaves their result null.
     */
    public static final int         SERVICE_TYPE_SINGLE     = 0;
    public static final int         SERVICE_TYPE_MULTI      = 1;

    public static final int         SCHEDULE_TYPE_STANDARD  = 0;
    public static final int         SCHEDULE_TYPE_TIMETABLE = 1;

    public static final int         EMPLOYEE_FUNCTION_NONE     = 0;
    public static final int         EMPLOYEE_FUNCTION_EMPLOYEE = 1;
    public static final int         EMPLOYEE_FUNCTION_RESOURCE = 2;

    /**
     * The values of customerRequestType: requestTypeLabel maps each of the five to a display
     * string, and any other value to an empty string.
     */
    public static final int         CUSTOMER_REQUEST_TYPE_NONE                 = 0;
    public static final int         CUSTOMER_REQUEST_TYPE_REQUEST              = 1;
    public static final int         CUSTOMER_REQUEST_TYPE_NEW_CLIENT           = 2;
    public static final int         CUSTOMER_REQUEST_TYPE_NEW_CLIENT_REQUEST   = 3;
    public static final int         CUSTOMER_REQUEST_TYPE_TRANSIENT            = 4;

    /**
     * Each action posts these names with the server's returned item. cancel and delete(future, …)
     * post the updated name and then the deleted name. The check-in, no-show, confirm and service
     * actions post only the updated name.
     */
    public static final String ReservationAddedNotification   = "ReservationAddedNotification";
    public static final String ReservationUpdatedNotification = "ReservationUpdatedNotification";
    public static final String ReservationDeletedNotification = "ReservationDeletedNotification";

    private static final String TAG = "Torrovik::" + "Reservation";

    /**
     * Parsed from the frontDesk() reply: the passes and customers the server returns for this
     * reservation on its date.
     */
    public static class FrontDesk extends ServiceObject
    {
        public ArrayList<Pass>                  validPasses;
        public ArrayList<ReservationCustomer>   customers;
    }

    /**
     * Parsed from the recurOptions() reply: each RecurType lists its selectable options as
     * name/value pairs.
     */
    public static class RecurOptions extends ServiceObject
    {
        public static class RecurType extends ServiceObject
        {
            public static class Option extends ServiceObject
            {
                public String                           name;
                public String                           value;
            }

            public String                           type;
            public String                           name;
            public String                           description;
            public String                           optionName;
            public ArrayList<Option>                options;
        }

        public ArrayList<RecurType>             types;
    }

    /**
     * recur() serializes this with jsonObject() and sends it as the request body.
     */
    public static class RecurRequest extends ServiceObject
    {
        public String                           type;
        public ArrayList<String>                options;
        public Date                             finishDate;
        public Boolean                          doubleBook;
        public Boolean                          ignore;
    }

    /**
     * Parsed from the recur() reply: a conflict flag plus the list of dates the server returns
     * with it.
     */
    public static class RecurResponse extends ServiceObject
    {
        public Boolean                          conflicts;
        public ArrayList<Date>                  conflictingDates;
    }

    /**
     * Holds status types and the customer request types, each as a name with an Integer value.
     */
    public static class Options extends ServiceObject
    {
        public static class CustomerRequestType extends ServiceObject
        {
            public String                           name;
            public Integer                          value;
        }

        public ArrayList<ReservationStatusType>     statusTypes;
        public ArrayList<CustomerRequestType>       customerRequestTypes;

    }

    /**
     * Pairs a customer form with a service form.
     */
    public static class RelatedForm extends ServiceObject
    {
        public CustomerForm                     customerForm;
        public Service.ServiceForm              serviceForm;
    }

    /**
     * Pairs a service's resource entry with the Employee assigned to it.
     */
    public static class ReservationResource extends ServiceObject
    {
        public Service.ServiceResource          serviceResource;
        public Employee                         resource;
    }

    /**
     * Read at call time by checkIn, unCheckIn, noShow, unNoShow, confirm and the three service
     * calls, and directly by recur and frontDesk. get, save, cancel, unCancel, delete and email
     * use getObjectID() instead.
     */
    public Integer                              idReservation;
    public Integer                              idReservationStatusType;
    public Integer                              status;
    public Integer                              serviceType;
    public Integer                              scheduleType;
    public Integer                              timetableDay;
    public Integer                              idService;
    public Integer                              idEmployee;
    public Integer                              customerType;
    public Integer                              customerRequestType;
    public Double                               price;
    /**
     * Sent as the date query parameter by saturate (through get), save updates, cancel, unCancel,
     * delete, recur and frontDesk. String.valueOf turns an unset value into the text null.
     */
    public Integer                              date;
    /**
     * None of the time helpers here read this field; they work only from the minute-based
     * startTime below.
     */
    public Date                                 startTimeUTC;
    /**
     * startTime counts minutes from midnight; duration, processing and finishing are minute
     * lengths. Their sum is the finish minute used by timesLabel and calculateFinishTime.
     */
    public Integer                              startTime;
    public Integer                              duration;
    public Integer                              processing;
    public Integer                              finishing;
    /**
     * Minute buffers. For single-service reservations calculateNextServiceTime adds bufferTimePost
     * only when bufferTimeMode equals 2.
     */
    public Integer                              bufferTimePre;
    public Integer                              bufferTimePost;
    public Integer                              bufferTimeMode;
    public String                               notes;
    public Boolean                              overrideTime;
    public Boolean                              checkedIn;
    public Boolean                              noShow;
    /**
     * isRecurring treats a null or empty value as non-recurring.
     */
    public String                               recurrenceGuid;
    public String                               QRCodeURL;
    public ArrayList<CustomField>               customFields;

    @ServiceObjectJsonIgnore
    public Boolean                              isPaid;
    @ServiceObjectJsonIgnore
    public Boolean                              wasBookedOnline;
    @ServiceObjectJsonIgnore
    public Boolean                              customerConfirmed;
    @ServiceObjectJsonIgnore
    public Boolean                              deleted;

    @ServiceObjectJsonIgnore
    public ReservationStatusType                statusType;

    @ServiceObjectJsonIgnore
    public Options                              options;
    @ServiceObjectJsonIgnore
    public Customer                             customer;
    @ServiceObjectJsonIgnore
    public Order                                order;
    @ServiceObjectJsonIgnore
    public Service                              service;
    @ServiceObjectJsonIgnore
    public ArrayList<ReservationResource>       resources;
    @ServiceObjectJsonIgnore
    public Employee                             employee;
    /**
     * A field separate from the customerPass parameter of checkIn, which shadows it inside that
     * method.
     */
    @ServiceObjectJsonIgnore
    public CustomerPass                         customerPass;
    @ServiceObjectJsonIgnore
    public ReservationCustomer                  reservationCustomer;
    /**
     * For multi-service reservations the last element is treated as the final service when finish
     * and next-service times are computed, so it must be non-empty there.
     */
    @ServiceObjectJsonIgnore
    public ArrayList<ReservationService>        services;
    @ServiceObjectJsonIgnore
    public ArrayList<ReservationCustomer>       groupCustomers;
    @ServiceObjectJsonIgnore
    public ArrayList<RelatedForm>               relatedForms;
    @ServiceObjectJsonIgnore
    public ArrayList<CustomerForm>              forms;

    /**
     * Returned by toString. The constructor leaves it null until something assigns it.
     */
    @ServiceObjectJsonIgnore
    public String                               infoLabel;
    @ServiceObjectJsonIgnore
    public String                               statusLabel;
    @ServiceObjectJsonIgnore
    public String                               dateLabel;
    @ServiceObjectJsonIgnore
    public String                               blockLabel;
    @ServiceObjectJsonIgnore
    public String                               priceLabel;
    @ServiceObjectJsonIgnore
    public String                               servicesLabel;

    /**
     * Starts the six Boolean flags at false so that code unboxing them before any server data
     * arrives gets false rather than a NullPointerException.
     */
    public Reservation()
    {
        isPaid = false;
        wasBookedOnline = false;
        customerConfirmed = false;
        checkedIn = false;
        noShow = false;
        deleted = false;
    }

    /**
     * Yields infoLabel, so a reservation shown through toString displays null until that label is
     * set.
     */
    @Override
    public String toString()
    {
        return infoLabel;
    }

    /**
     * True only for a non-null GUID with at least one character; an empty string counts as not
     * recurring.
     */
    public Boolean isRecurring()
    {
        return (recurrenceGuid != null && recurrenceGuid.length() > 0);
    }

    /**
     * Builds the label from startTime to startTime plus duration, processing and finishing.
     * Example: startTime 540, duration 60, processing 15, finishing 15 gives 540 and 630 minutes,
     * shown in a US locale as "9:00 AM - 10:30 AM". All four fields must be non-null.
     */
    public String timesLabel()
    {
        // Times are minutes from midnight, so they are formatted in UTC
        Date startDate = new Date(startTime * 60 * 1000);
        // The arithmetic is int, which fits for times within one day: 1439 × 60000 is about 86
        // million, far below Integer.MAX_VALUE.
        Date endDate = new Date((startTime + duration + processing + finishing) * 60 * 1000);
        // The SHORT time style follows the default locale, so the text differs between devices,
        // such as "10:30" on a 24-hour locale.
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return (dateFormat.format(startDate) + " - " + dateFormat.format(endDate));
    }

    /**
     * The cases are not in numeric order. REQUEST maps to "Existing: Request" and TRANSIENT to
     * "Existing: Any", while the two NEW_CLIENT codes map to the "New:" labels.
     */
    public static String requestTypeLabel(int requestType)
    {
        switch (requestType)
        {
            case CUSTOMER_REQUEST_TYPE_NONE:
                return "None";
            case CUSTOMER_REQUEST_TYPE_NEW_CLIENT:
                return "New: Any";
            case CUSTOMER_REQUEST_TYPE_NEW_CLIENT_REQUEST:
                return "New: Request";
            case CUSTOMER_REQUEST_TYPE_REQUEST:
                return "Existing: Request";
            case CUSTOMER_REQUEST_TYPE_TRANSIENT:
                return "Existing: Any";
        }

        return "";
    }

    /**
     * Unboxes customerRequestType, so a null value throws NullPointerException instead of
     * returning the empty label.
     */
    public String customerRequestTypeLabel()
    {
        return requestTypeLabel(customerRequestType);
    }

    /**
     * Returns the finishing minute of the reservation. Example: single type with startTime 600,
     * duration 45, processing 0, finishing 15 gives 660. For a serviceType matching neither
     * constant the result stays null. A null serviceType throws on equals.
     */
    public Integer calculateFinishTime()
    {
        Integer finishTime = null;
        if (serviceType.equals(SERVICE_TYPE_SINGLE)) {
            finishTime = startTime + duration + processing + finishing;
        } else if (serviceType.equals(SERVICE_TYPE_MULTI)) {
            // Takes the last ReservationService as the final one. An empty list makes get(-1)
            // throw IndexOutOfBoundsException. A null last element leaves the result null.
            ReservationService serviceRec = services.get(services.size() - 1);
            if (serviceRec != null) {
                finishTime = serviceRec.startTime + serviceRec.duration + serviceRec.processing + serviceRec.finishing;
            }
        }

        return finishTime;
    }

    /**
     * Builds on calculateFinishTime and adds the post-service buffer where it applies. Example:
     * single type, finish 660, bufferTimeMode 2, bufferTimePost 10 gives 670. With any other mode
     * it stays 660.
     */
    public Integer calculateNextServiceTime()
    {
        Integer finishTime = calculateFinishTime();
        Integer nextServiceTime = finishTime;
        if (serviceType.equals(SERVICE_TYPE_SINGLE)) {
            // A null bufferTimeMode throws here, and a null bufferTimePost throws on the addition
            // when the mode is 2.
            if (bufferTimeMode.equals(2)) {
                nextServiceTime = (finishTime + bufferTimePost);
            }
        } else if (serviceType.equals(SERVICE_TYPE_MULTI)) {
            // For multi-service reservations the last service's own bufferTimePost is always
            // added, whatever the reservation's bufferTimeMode. Example: finish 700 plus 5 gives
            // 705.
            ReservationService serviceRec = services.get(services.size() - 1);
            if (serviceRec != null) {
                nextServiceTime = (finishTime + serviceRec.bufferTimePost);
            }
        }

        return nextServiceTime;
    }

    /**
     * Fetches one reservation by id for a given date and passes the parsed response to
     * responseHandler. It changes nothing on this object itself; saturate does that.
     */
    public void get(final Integer id, final Integer date, final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        // Captured outside the task so the response is parsed into the runtime class of this
        // instance, which may be a subclass.
        final Class objectClass = this.getClass();
        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                // Produces base URL + "/" + id + "?date=" + date, for example …/42?date=20240115
                // if date holds that value. A null id or date appears as the text null.
                return new Auth.HttpGet(getModelBaseURL() + "/" + String.valueOf(id) + "?date=" + String.valueOf(date));
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                // Any exception while parsing is caught here and the handler receives null as the
                // response.
                try {
                    return new ServiceGetResponse<Reservation>(httpResponse, objectClass);
                } catch (Exception exception) {
                }

                return null;
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                // The wrapper only forwards success and error to the caller's handler unchanged.
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Refreshes this object from the server using its own id and date. It copies the returned item
     * in, marks the object saturated, then hands the response on.
     */
    @Override
    public <Type> void saturate(final ServiceTaskResponseHandler<ServiceGetResponse<Type>> responseHandler)
    {
        this.get(getObjectID(), this.date, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                // Copies the fetched data into this instance before saturated is set and before
                // the caller is notified, so the caller's handler sees a filled model.
                fromServiceObject(response.item);
                saturated = true;
                // Casts to the raw type so the Reservation response fits the generic handler type
                // the override requires.
                responseHandler.onTaskCompleted((ServiceGetResponse) response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
    }

    /**
     * Creates the reservation when isNewRecord() was true at call time and updates it otherwise.
     * future is sent only on updates, as 1 or 0.
     */
    public void save(final boolean future, final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        final Class objectClass = this.getClass();
        // Captured before the task starts so the choice between POST and PUT and the notification
        // name stay fixed even after fromServiceObject changes this object on completion.
        final Boolean wasNewRecord = this.isNewRecord();

        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                if (wasNewRecord == true) {
                    Auth.HttpPost request = new Auth.HttpPost(getModelBaseURL());
                    request.setHeader("Content-type", "application/json");
                    // The JSON body is built when the task asks for the request, so it reflects
                    // the field values at that moment, not at the save call.
                    request.setBody(jsonObject().toString());
                    return request;
                } else {
                    // Update URL: base/id?date=…&future=1 or 0. The id comes from getObjectID()
                    // and date from this object's field.
                    Auth.HttpPut request = new Auth.HttpPut(getModelBaseURL() + "/" + getObjectID() + "?date=" + String.valueOf(date) + "&future=" + (future ? "1" : "0"));
                    request.setHeader("Content-type", "application/json");
                    request.setBody(jsonObject().toString());
                    return request;
                }
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                try {
                    return new ServiceGetResponse<Reservation>(httpResponse, objectClass);
                } catch (Exception exception) {
                }

                return null;
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                // Order matters: the server's copy overwrites local fields, saturated is set,
                // observers are notified, then the caller's handler runs.
                fromServiceObject(response.item);
                saturated = true;
                // Picks the added name for a new record and the updated name otherwise, using
                // wasNewRecord captured before the request.
                NotificationCenter.getInstance().postNotification((wasNewRecord ? getAddedNotificationName() : getUpdatedNotificationName()), response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Asks the server to cancel this reservation on its date. sendEmail and future are each sent
     * as 1 or 0, and the result is applied to this object.
     */
    public void cancel(final boolean future, final boolean sendEmail, final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                // Example URL: base/cancel?id=42&date=…&sendEmail=1&future=0.
                request = new Auth.HttpGet(getModelBaseURL() + "/cancel" + "?id=" + getObjectID() + "&date=" + String.valueOf(date) + "&sendEmail=" + (sendEmail ? "1" : "0") + "&future=" + (future ? "1" : "0"));

                return request;
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                // Parses into Reservation.class itself, unlike get and save, which use the runtime
                // class.
                return new ServiceGetResponse<Reservation>(httpResponse, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                fromServiceObject(response.item);
                // Both names are posted, updated first, so listeners for either change refresh
                // after a cancel.
                NotificationCenter.getInstance().postNotification(ReservationUpdatedNotification, response.item);
                NotificationCenter.getInstance().postNotification(ReservationDeletedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Reverses a cancellation through the same endpoint as cancel, with undo=1. sendEmail and
     * future are fixed at 0.
     */
    public void unCancel(final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                request = new Auth.HttpGet(getModelBaseURL() + "/cancel" + "?id=" + getObjectID() + "&date=" + String.valueOf(date) + "&sendEmail=0&future=0&undo=1");

                return request;
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<Reservation>(httpResponse, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                fromServiceObject(response.item);
                // Only the updated notification is posted, since the reservation is restored
                // rather than removed.
                NotificationCenter.getInstance().postNotification(ReservationUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Satisfies the base signature by deleting only this occurrence (future false) and passing the
     * typed response on as a ServiceResponse.
     */
    @Override
    public void delete(final ServiceTaskResponseHandler<ServiceResponse> responseHandler)
    {
        this.delete(false, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
    }

    /**
     * Deletes through the delete endpoint with id, date and future as 1 or 0. Unlike the other
     * actions it does not copy the response into this object.
     */
    public void delete(final boolean future, final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                // Example URL: base/delete?id=42&date=…&future=1, where future 1 is sent when the
                // flag is true.
                request = new Auth.HttpGet(getModelBaseURL() + "/delete" + "?id=" + getObjectID() + "&date=" + String.valueOf(date) + "&future=" + (future ? "1" : "0"));

                return request;
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<Reservation>(httpResponse, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                // Observers get the updated name and then the deleted name, both carrying
                // response.item.
                NotificationCenter.getInstance().postNotification(ReservationUpdatedNotification, response.item);
                NotificationCenter.getInstance().postNotification(ReservationDeletedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Default check-in: asks the server to find a pass itself and supplies no specific customer
     * pass.
     */
    public void checkIn(final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        checkIn(true, null, responseHandler);
    }

    /**
     * Checks the reservation in, optionally with an explicit CustomerPass. The customerPass
     * parameter shadows the field of the same name, so only the argument is sent.
     */
    public void checkIn(final boolean findPass, final CustomerPass customerPass, final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        // idReservation is read now, at call time, so later changes to the field do not affect
        // this request.
        final Integer reservationId = this.idReservation;
        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                // A null customerPass leaves the parameter empty, as in "&customerPass=".
                // Otherwise its idCustomerPass is sent, for example "&findPass=0&customerPass=7".
                request = new Auth.HttpGet(getModelBaseURL() + "/checkIn" + "?id=" + reservationId + "&findPass=" + (findPass ? "1" : "0") + "&customerPass=" + (customerPass != null ? customerPass.idCustomerPass : ""));

                return request;
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<Reservation>(httpResponse, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Undoes a check-in through the checkIn endpoint with undo=1, findPass=0 and an empty
     * customerPass.
     */
    public void unCheckIn(final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        final Integer reservationId = this.idReservation;
        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                // The empty customerPass value keeps the same parameter set as checkIn, followed
                // by undo=1.
                request = new Auth.HttpGet(getModelBaseURL() + "/checkIn" + "?id=" + String.valueOf(reservationId) + "&findPass=0&customerPass=" + "&undo=1");

                return request;
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<Reservation>(httpResponse, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Marks the reservation as a no-show using only its id. Unlike cancel, no date is sent.
     */
    public void noShow(final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        final Integer reservationId = this.idReservation;
        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                request = new Auth.HttpGet(getModelBaseURL() + "/noShow" + "?id=" + String.valueOf(reservationId));

                return request;
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<Reservation>(httpResponse, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Clears the no-show mark through the same endpoint with undo=1.
     */
    public void unNoShow(final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        final Integer reservationId = this.idReservation;
        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                request = new Auth.HttpGet(getModelBaseURL() + "/noShow" + "?id=" + String.valueOf(reservationId) + "&undo=1");

                return request;
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<Reservation>(httpResponse, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Confirms the reservation; sendEmail is passed as 1 or 0. The server's copy then replaces
     * local fields.
     */
    public void confirm(final boolean sendEmail, final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        final Integer reservationId = this.idReservation;
        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                request = new Auth.HttpGet(getModelBaseURL() + "/confirm" + "?id=" + String.valueOf(reservationId) + "&sendEmail=" + (sendEmail ? "1" : "0"));

                return request;
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<Reservation>(httpResponse, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Adds a service line to this reservation. The parameters duration, processing, finishing and
     * price shadow the same-named fields, so the arguments, not the reservation's fields, are
     * sent.
     */
    public void addService(final Service service, final Employee employee, final Double price, final Integer duration, final Integer processing, final Integer finishing, final Boolean future, final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        final Integer reservationId = this.idReservation;
        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                // service and employee must be non-null, and a null future throws when unboxed.
                // Null numbers are sent as the text null. Example:
                // …/addService?id=42&service=3&employee=9&duration=30&price=25.0&processing=0&finishing=0&future=0.
                request = new Auth.HttpGet(getModelBaseURL() + "/addService" + "?id=" + String.valueOf(reservationId) + "&service=" + service.idService + "&employee=" + employee.idEmployee + "&duration=" + String.valueOf(duration) + "&price=" + String.valueOf(price) + "&processing=" + String.valueOf(processing) + "&finishing=" + String.valueOf(finishing) + "&future=" + (future ? "1" : "0"));

                return request;
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<Reservation>(httpResponse, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Changes one existing service line, named by reservationService.idReservationService. date
     * and startTime are parameters too and shadow this reservation's own date and startTime
     * fields.
     */
    public void updateService(final ReservationService reservationService, final Service service, final Employee employee, final Double price, final Integer date, final Integer startTime, final Integer duration, final Integer processing, final Integer finishing, final Boolean future, final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        final Integer reservationId = this.idReservation;
        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                // Every value is sent from the arguments. The reservation id is the only one taken
                // from this object, captured when the method was called.
                request = new Auth.HttpGet(getModelBaseURL() + "/updateService" + "?id=" + String.valueOf(reservationId) + "&reservationService=" + reservationService.idReservationService + "&service=" + service.idService + "&employee=" + employee.idEmployee + "&price=" + String.valueOf(price) + "&date=" + String.valueOf(date) + "&startTime=" + String.valueOf(startTime) + "&duration=" + String.valueOf(duration) + "&processing=" + String.valueOf(processing) + "&finishing=" + String.valueOf(finishing) + "&future=" + (future ? "1" : "0"));

                return request;
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<Reservation>(httpResponse, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Removes one service line. future decides, as 1 or 0, what is sent for later occurrences, and
     * a null future throws on unboxing.
     */
    public void removeService(final ReservationService reservationService, final Boolean future, final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler)
    {
        final Integer reservationId = this.idReservation;
        ServiceTask<ServiceGetResponse<Reservation>> serviceTask = new ServiceTask<ServiceGetResponse<Reservation>>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                request = new Auth.HttpGet(getModelBaseURL() + "/removeService" + "?id=" + String.valueOf(reservationId) + "&reservationService=" + reservationService.idReservationService + "&future=" + (future ? "1" : "0"));

                return request;
            }

            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<Reservation>(httpResponse, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response)
            {
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ReservationUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e)
            {
                responseHandler.onError(e);
            }
        });
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Fetches the recurrence types the server offers. The caller's handler receives the parsed
     * RecurOptions directly, with no change to this object and no notification.
     */
    public void recurOptions(final ServiceTaskResponseHandler<ServiceGetResponse<RecurOptions>> handler)
    {
        ServiceTask<ServiceGetResponse<RecurOptions>> serviceTask = new ServiceTask<ServiceGetResponse<RecurOptions>>(new ServiceTaskHandler<ServiceGetResponse<RecurOptions>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                request = new Auth.HttpGet(getModelBaseURL() + "/recurOptions");

                return request;
            }

            @Override
            public ServiceGetResponse<RecurOptions> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<RecurOptions>(httpResponse, RecurOptions.class);
            }
        }, handler);
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Sends a recurrence request for this reservation and date and returns the server's conflict
     * report to handler unchanged. No notification is posted and no field is updated here.
     */
    public void recur(final RecurRequest recurRequest, final ServiceTaskResponseHandler<ServiceGetResponse<RecurResponse>> handler)
    {
        ServiceTask<ServiceGetResponse<RecurResponse>> serviceTask = new ServiceTask<ServiceGetResponse<RecurResponse>>(new ServiceTaskHandler<ServiceGetResponse<RecurResponse>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                Auth.HttpPost request;
                // Reads idReservation and date when the task builds the request, not when recur is
                // called.
                request = new Auth.HttpPost(getModelBaseURL() + "/recur" + "?id=" + String.valueOf(idReservation) + "&date=" + String.valueOf(date));
                request.setHeader("Content-type", "application/x-www-form-urlencoded");
                // Any exception while serializing recurRequest is caught here, and the request is
                // still returned without a body having been set.
                try {
                    request.setBody(recurRequest.jsonObject().toString());
                } catch (Exception exception) { }

                return request;
            }

            @Override
            public ServiceGetResponse<RecurResponse> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<>(httpResponse, RecurResponse.class);
            }
        }, handler);
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Loads the front-desk payload, passes and customers, for this reservation on its date. The
     * parsed FrontDesk goes straight to handler.
     */
    public void frontDesk(final ServiceTaskResponseHandler<ServiceGetResponse<FrontDesk>> handler)
    {
        ServiceTask<ServiceGetResponse<FrontDesk>> serviceTask = new ServiceTask<ServiceGetResponse<FrontDesk>>(new ServiceTaskHandler<ServiceGetResponse<FrontDesk>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                request = new Auth.HttpGet(getModelBaseURL() + "/frontDesk" + "?id=" + String.valueOf(idReservation) + "&date=" + String.valueOf(date));

                return request;
            }

            @Override
            public ServiceGetResponse<FrontDesk> getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceGetResponse<>(httpResponse, FrontDesk.class);
            }
        }, handler);
        serviceTask.executeOnExecutor(getExecutor());
    }

    /**
     * Asks the server to send an email of the given type for this reservation. The result is a
     * plain ServiceResponse with no item to copy back.
     */
    public void email(final String type, final ServiceTaskResponseHandler<ServiceResponse> handler)
    {
        ServiceTask<ServiceResponse> serviceTask = new ServiceTask<ServiceResponse>(new ServiceTaskHandler<ServiceResponse>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest()
            {
                ServiceTask.HttpRequest request;
                // type is concatenated into the URL without encoding, so it must already be valid
                // query text.
                request = new Auth.HttpGet(getModelBaseURL() + "/email" + "?id=" + getObjectID() + "&type=" + type);

                return request;
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse httpResponse)
            {
                return new ServiceResponse(httpResponse);
            }
        }, handler);
        serviceTask.executeOnExecutor(getExecutor());
    }
}

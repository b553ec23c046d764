/*
 * Holds the client-side booking model and the calls that fetch and submit bookings. Each public
 * instance method builds one HTTP request under getModelBaseURL(), runs it as a ServiceTask
 * through executeOnExecutor with the executor from getExecutor(), and hands the parsed result to a
 * response handler. The GET calls carry their input in the query string. availability,
 * confirmInfo, confirm and move post a JSON body built by the jsonObject methods of the nested
 * request classes, which call down into their service and resource entries. The nested response
 * classes are the types that ServiceGetResponse is told to parse into, and confirm and move wrap
 * the caller's handler so a NotificationCenter notification is posted before a successful result
 * reaches the caller.
 */
package com.torrovik.manager.service;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.NotificationCenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Booking is the type that day and employee parse their responses into (Booking.class), and it is
 * also the object whose methods issue every booking request.
 */
public class Booking extends ServiceModel {
    private static final String TAG = "Torrovik::" + Booking.class.getSimpleName();

    public String dateLabel;
    public Integer date;
    public Integer scheduleDisplaySize;
    public Integer startTime;
    public Integer finishTime;
    public Integer slotSize;
    public Integer reservationCount;
    public Double reservationRevenueTotal;
    public String reservationRevenueTotalLabel;
    public Double minuteSize;
    public ArrayList<Section> sections;

    public static final int REQUEST_TYPE_SERVICE = 0;
    public static final int REQUEST_TYPE_CLASS = 1;
    public static final int REQUEST_TYPE_TIMETABLE = 2;

    /**
     * The Date is turned into an integer with DateUtils.dateToYMD once, when day is called, and
     * that integer is captured for the request. The request is a GET to /day?date=<that integer>,
     * and the body is parsed back into a Booking.
     */
    public void day(Date date, final ServiceTaskResponseHandler<ServiceGetResponse<Booking>> handler) {
        final int ymdDate = DateUtils.dateToYMD(date);
        new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<Booking>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/day?date=" + ymdDate);
            }
            @Override
            public ServiceGetResponse<Booking> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<>(response, Booking.class);
            }
        }, handler).executeOnExecutor(getExecutor());
    }

    /**
     * Works like day but adds the employee id to the query. employee.idEmployee is read inside
     * getRequest, so it is read when the task builds the request rather than when employee is
     * called.
     */
    public void employee(final Employee employee, Date date, final ServiceTaskResponseHandler<ServiceGetResponse<Booking>> handler) {
        final int ymdDate = DateUtils.dateToYMD(date);
        new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<Booking>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/employee?id=" + employee.idEmployee + "&date=" + ymdDate);
            }
            @Override
            public ServiceGetResponse<Booking> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<>(response, Booking.class);
            }
        }, handler).executeOnExecutor(getExecutor());
    }

    /**
     * Posts the JSON text of request.jsonObject() to /availability, which can send several dates
     * and several services in one call. The request object is serialised inside getRequest, so its
     * fields are read when the task builds the request.
     */
    public void availability(final Booking.AvailabilityRequest request, final ServiceTaskResponseHandler<ServiceGetResponse<Booking.AvailabilityResponse>> handler) {
        new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<Booking.AvailabilityResponse>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost httpRequest = new Auth.HttpPost(getModelBaseURL() + "/availability");
                httpRequest.setHeader("Content-type", "application/json");
                try {
                    httpRequest.setBody(request.jsonObject().toString());
                } catch (Exception ignored) {}
                return httpRequest;
            }
            @Override
            public ServiceGetResponse<Booking.AvailabilityResponse> getResponse(ServiceTask.HttpResponse response) {
                // The reply is parsed as an AvailabilityResponse: a list of dates, each with its
                // own list of slots.
                return new ServiceGetResponse<>(response, Booking.AvailabilityResponse.class);
            }
        }, handler).executeOnExecutor(getExecutor());
    }

    /**
     * Sends the same ConfirmationRequest body as confirm and move, but to /confirmInfo, and parses
     * a ConfirmationInfoResponse. The caller's handler is passed straight to the task, so no
     * notification is posted.
     */
    public void confirmInfo(final Booking.ConfirmationRequest request, final ServiceTaskResponseHandler<ServiceGetResponse<ConfirmationInfoResponse>> handler) {
        new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<ConfirmationInfoResponse>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost httpRequest = new Auth.HttpPost(getModelBaseURL() + "/confirmInfo");
                httpRequest.setHeader("Content-type", "application/json");
                try {
                    httpRequest.setBody(request.jsonObject().toString());
                } catch (Exception ignored) {}
                return httpRequest;
            }
            @Override
            public ServiceGetResponse<ConfirmationInfoResponse> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<>(response, ConfirmationInfoResponse.class);
            }
        }, handler).executeOnExecutor(getExecutor());
    }

    /**
     * Posts the ConfirmationRequest to /confirm. Instead of the caller's handler, the task gets a
     * wrapping handler, so that a notification can be posted on success.
     */
    public void confirm(final Booking.ConfirmationRequest request, final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler) {
        new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost httpRequest = new Auth.HttpPost(getModelBaseURL() + "/confirm");
                httpRequest.setHeader("Content-type", "application/json");
                try {
                    httpRequest.setBody(request.jsonObject().toString());
                } catch (Exception ignored) {}
                return httpRequest;
            }
            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<>(response, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                // The notification carries response.item, the parsed Reservation, and it is posted
                // before the caller's handler is called. Observers therefore see the new
                // reservation before the caller acts on the result.
                NotificationCenter.getInstance().postNotification("ReservationAddedNotification", response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e) {
                // On failure no notification is posted, and the exception reaches the caller
                // unchanged.
                responseHandler.onError(e);
            }
        }).executeOnExecutor(getExecutor());
    }

    /**
     * Follows the same flow as confirm with the same request body. Only the path (/move) and the
     * notification name differ.
     */
    public void move(final Booking.ConfirmationRequest request, final ServiceTaskResponseHandler<ServiceGetResponse<Reservation>> responseHandler) {
        new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<Reservation>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost httpRequest = new Auth.HttpPost(getModelBaseURL() + "/move");
                httpRequest.setHeader("Content-type", "application/json");
                try {
                    httpRequest.setBody(request.jsonObject().toString());
                } catch (Exception ignored) {}
                return httpRequest;
            }
            @Override
            public ServiceGetResponse<Reservation> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<>(response, Reservation.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                // A move posts an update rather than an add. As with confirm, observers hear of it
                // before the caller's handler runs.
                NotificationCenter.getInstance().postNotification("ReservationUpdatedNotification", response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e) {
                // A failed move posts nothing and passes the exception through unchanged, just as
                // confirm does.
                responseHandler.onError(e);
            }
        }).executeOnExecutor(getExecutor());
    }

    /**
     * A GET with no parameters. The reply fills the two custom field lists of BookingDefaults.
     */
    public void bookingDefaults(final ServiceTaskResponseHandler<ServiceGetResponse<Booking.BookingDefaults>> handler) {
        new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<Booking.BookingDefaults>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/bookingDefaults");
            }
            @Override
            public ServiceGetResponse<Booking.BookingDefaults> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<>(response, Booking.BookingDefaults.class);
            }
        }, handler).executeOnExecutor(getExecutor());
    }

    /**
     * If customer is null the query parameter is left off entirely rather than sent empty.
     * Otherwise the customer's idCustomer is added as customer=<id>.
     */
    public void servicesEmployees(final Customer customer, final ServiceTaskResponseHandler<ServiceGetResponse<ServicesEmployees>> handler) {
        new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<ServicesEmployees>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                if (customer != null) {
                    return new Auth.HttpGet(getModelBaseURL() + "/servicesEmployees?customer=" + customer.idCustomer);
                } else {
                    return new Auth.HttpGet(getModelBaseURL() + "/servicesEmployees");
                }
            }
            @Override
            public ServiceGetResponse<ServicesEmployees> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<>(response, ServicesEmployees.class);
            }
        }, handler).executeOnExecutor(getExecutor());
    }

    /**
     * A Section groups one employee's hour, breaks and overview blocks under a label, a date and a
     * type. Booking.sections holds a list of them.
     */
    public static class Section extends ServiceObject {
        public String label;
        public Integer date;
        public String type;
        public Employee employee;
        public EmployeeHour hour;
        public ArrayList<Section.OverviewBlock> blocks;
        public ArrayList<EmployeeBreak> breaks;

        public static class OverviewBlock extends ServiceObject {
            public static final int TYPE_RESERVATION = 0;
            public static final int TYPE_RESERVATION_FINISHING = 1;
            public static final int TYPE_RESERVATION_SERVICE = 2;
            public static final int TYPE_RESERVATION_SERVICE_FINISHING = 3;
            public static final int TYPE_BREAK = 4;
            public static final int TYPE_AVAILABLE = 5;
            public static final int TYPE_UNAVAILABLE = 6;

            public String label;
            public Integer date;
            public Integer startTime;
            public Integer finishTime;
            public Integer duration;
            public Integer columnIndex;
            public Integer columnCount;
            public Service.ServiceResource serviceResource;
            public Reservation reservation;
            public ReservationService reservationService;
            public EmployeeBreak employeeBreak;
            public Integer type;
            public Integer employeeFunction;
            public String timesLabel;
            /**
             * Both buffers start at 0 rather than null, so code that adds them to the start and
             * finish times gets a number even when the parsed data never set them.
             */
            public Integer preBuffer = 0;
            public Integer postBuffer = 0;
        }
    }

    /**
     * Gathers the input for an availability search: the candidate days, the services wanted in
     * order, and the reservations to leave out. jsonObject serialises it for the availability
     * call, and getResponseSlotForDate turns it into a Slot locally without calling the server.
     */
    public static class AvailabilityRequest {
        public ArrayList<Date> dates;
        public ArrayList<ServiceRequest> services;
        public ArrayList<Reservation> excludeReservations;

        /**
         * All three lists are created before setDatesFromStartDate runs, because that method
         * clears dates and jsonObject iterates every list without null checks. A new request is
         * therefore preset to seven days starting today.
         */
        public AvailabilityRequest() {
            dates = new ArrayList<>();
            services = new ArrayList<>();
            excludeReservations = new ArrayList<>();
            setDatesFromStartDate(new Date());
        }

        /**
         * The span defaults to 7, which gives the start day plus the six days after it.
         */
        public void setDatesFromStartDate(Date startDate) {
            setDatesFromStartDate(startDate, 7);
        }

        /**
         * Replaces the whole dates list. The start is first moved to DateUtils.startOfDay, and
         * then whole days are added to it one step at a time. With a span of 3 the list holds the
         * start day, the start day plus one day, and the start day plus two days. A span of 0 or
         * less leaves the list empty after the clear.
         */
        public void setDatesFromStartDate(Date startDate, Integer span) {
            startDate = DateUtils.startOfDay(startDate);
            dates.clear();
            // The calendar works in UTC, so each added day is a whole calendar day counted in UTC.
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            for (int i=0; i<span; i++) {
                // The calendar is reset to startDate on every pass and then i days are added. Each
                // entry therefore depends only on startDate and i, and errors cannot build up from
                // one pass to the next.
                calendar.setTime(startDate);
                calendar.add(Calendar.DATE, i);
                dates.add(calendar.getTime());
            }
        }

        /**
         * The three keys are always written, even as empty arrays. Dates go out as Unix seconds,
         * services as their own JSON objects, and excluded reservations only as their
         * idReservation values.
         */
        public JSONObject jsonObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                JSONArray jsonDates = new JSONArray();
                for (Date date : dates) {
                    // getTime() gives milliseconds, and the integer division drops the remainder.
                    // For example, 1,500,999 ms becomes 1500 s.
                    jsonDates.put(date.getTime()/1000);
                }
                JSONArray jsonServices = new JSONArray();
                for (ServiceRequest serviceRequest : services) {
                    jsonServices.put(serviceRequest.jsonObject());
                }
                JSONArray jsonExcludedReservations = new JSONArray();
                for (Reservation reservation : excludeReservations) {
                    jsonExcludedReservations.put(reservation.idReservation);
                }
                jsonObject.put("dates",jsonDates);
                jsonObject.put("services",jsonServices);
                jsonObject.put("excludeReservations",jsonExcludedReservations);
            } catch (Exception ignored) {}
            return jsonObject;
        }

        /**
         * Describes one requested service. jsonObject writes a field only when it is non-null, so
         * any field left unset is simply missing from the JSON.
         */
        public static class ServiceRequest {
            public Service service;
            public Employee employee;
            public Integer duration;
            public Integer processing;
            public Integer finishing;
            public Integer bufferTimePre;
            public Integer bufferTimePost;
            public Integer bufferTimeMode;
            /**
             * groupMode starts at GROUP_MODE_RESERVATION (0), so it is always sent unless someone
             * sets it to null.
             */
            public Integer groupMode = 0;
            public ArrayList<Booking.AvailabilityRequest.ServiceRequest.ServiceRequestResource> resources;

            public static final int GROUP_MODE_RESERVATION = 0;
            public static final int GROUP_MODE_CUSTOMER = 1;

            /**
             * The service and the employee are sent only as idService and idEmployee. The numeric
             * timing and buffer fields are copied as they are.
             */
            public JSONObject jsonObject() {
                JSONObject jsonObject = new JSONObject();
                try {
                    if (service != null) {
                        jsonObject.put("idService", service.idService);
                    }
                    if (employee != null) {
                        jsonObject.put("idEmployee", employee.idEmployee);
                    }
                    if (duration != null) {
                        jsonObject.put("duration", duration);
                    }
                    if (processing != null) {
                        jsonObject.put("processing", processing);
                    }
                    if (finishing != null) {
                        jsonObject.put("finishing", finishing);
                    }
                    if (bufferTimePre != null) {
                        jsonObject.put("bufferTimePre", bufferTimePre);
                    }
                    if (bufferTimePost != null) {
                        jsonObject.put("bufferTimePost", bufferTimePost);
                    }
                    if (bufferTimeMode != null) {
                        jsonObject.put("bufferTimeMode", bufferTimeMode);
                    }
                    if (groupMode != null) {
                        jsonObject.put("groupMode", groupMode);
                    }
                    // A null resources list leaves the key out, while an empty list sends an empty
                    // array.
                    if (resources != null) {
                        JSONArray jsonResources = new JSONArray();
                        for (Booking.AvailabilityRequest.ServiceRequest.ServiceRequestResource resource : resources) {
                            jsonResources.put(resource.jsonObject());
                        }
                        jsonObject.put("resources",jsonResources);
                    }
                } catch (Exception ignored) {}
                return jsonObject;
            }

            /**
             * Pairs one service resource with a list of candidate employees. Its JSON holds the
             * idServiceResource under serviceResource and the employees' ids under resources.
             */
            public static class ServiceRequestResource {
                public Service.ServiceResource serviceResource;
                public ArrayList<Employee> resources;

                public JSONObject jsonObject() {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        JSONArray jsonResources = new JSONArray();
                        for (Employee employee : resources) {
                            jsonResources.put(employee.idEmployee);
                        }
                        jsonObject.put("resources",jsonResources);
                        jsonObject.put("serviceResource",serviceResource.idServiceResource);
                    } catch (Exception ignored) {}
                    return jsonObject;
                }
            }
        }

        // Builds a slot from the requested services, placing each service right after the previous one.
        public Booking.AvailabilityResponse.Slot getResponseSlotForDate(Date date) {
            // slot.date and slot.start are taken from the original date before the loop starts
            // moving date forward. The slot therefore starts where the first service starts.
            Booking.AvailabilityResponse.Slot slot = new Booking.AvailabilityResponse.Slot();
            slot.date = DateUtils.startOfDay(date);
            slot.start = DateUtils.dateToMinuteTime(date);
            slot.services = new ArrayList<>();
            for (Booking.AvailabilityRequest.ServiceRequest request : services) {
                Booking.AvailabilityResponse.Slot.SlotService slotService = new Booking.AvailabilityResponse.Slot.SlotService();
                slotService.service = request.service;
                slotService.employee = request.employee;
                // On the first pass this is the requested time. On every later pass it is the end
                // of the previous service, because date is moved forward below.
                slotService.time = DateUtils.dateToMinuteTime(date);
                slotService.slot = date;
                slotService.duration = request.duration;
                slotService.processing = request.processing;
                slotService.finishing = request.finishing;
                // The price always comes from the service's price for the chosen employee, because
                // this ServiceRequest has no price field. request.service must be set here.
                slotService.price = request.service.priceForEmployee(slotService.employee);
                // Duration, processing and finishing fall back to the service's values for the
                // employee only when the request leaves them null. An explicit value, including 0,
                // is kept.
                if (slotService.duration == null) {
                    slotService.duration = request.service.durationForEmployee(slotService.employee);
                }
                if (slotService.processing == null) {
                    slotService.processing = request.service.processingForEmployee(slotService.employee);
                }
                if (slotService.finishing == null) {
                    slotService.finishing = request.service.finishingForEmployee(slotService.employee);
                }
                // Moves the start point for the next service past the whole of this one. For
                // example, a service starting at 10:00 with duration 30, processing 15 and
                // finishing 10 puts the next service at 10:55. All three values are non-null by
                // this point, because of the fallbacks above.
                date = DateUtils.addMinutes(date, slotService.duration + slotService.processing + slotService.finishing);
                // Resources are copied only when the request has at least one. Otherwise
                // slotService.resources stays null, not an empty list.
                if (request.resources != null && request.resources.size() > 0) {
                    slotService.resources = new ArrayList<>();
                    for (Booking.AvailabilityRequest.ServiceRequest.ServiceRequestResource resource : request.resources) {
                        Booking.AvailabilityResponse.Slot.SlotService.SlotServiceResource slotServiceResource = new Booking.AvailabilityResponse.Slot.SlotService.SlotServiceResource();
                        slotServiceResource.serviceResource = resource.serviceResource;
                        slotServiceResource.resources = new ArrayList<>();
                        // addAll puts the same Employee objects into a new list. Later changes to
                        // the request's list do not change the slot's list, but both lists refer
                        // to the same employees.
                        slotServiceResource.resources.addAll(resource.resources);
                        slotService.resources.add(slotServiceResource);
                    }
                }
                slot.services.add(slotService);
            }
            // Only the fields set above are filled. finish, totalPrice, totalDelay and the label
            // fields of the returned slot stay unset.
            return slot;
        }
    }

    /**
     * The parsed availability reply. Each AvailabilityDate holds Slots, each Slot holds the
     * SlotServices in order, and each SlotService can hold its resources.
     */
    public static class AvailabilityResponse extends ServiceObject {
        public ArrayList<AvailabilityDate> dates;

        public static class AvailabilityDate extends ServiceObject {
            public String dateLabel;
            public Date date;
            public ArrayList<AvailabilityResponse.Slot> slots;
        }

        public static class Slot extends ServiceObject {
            public Date date;
            public String timeLabel;
            public Integer start;
            public Integer finish;
            public Double totalPrice;
            public String totalPriceLabel;
            public Integer totalDelay;
            public ArrayList<Slot.SlotService> services;

            public static class SlotService extends ServiceObject {
                public Service service;
                public Employee employee;
                public Integer time;
                public Date slot;
                public Double price;
                public String priceLabel;
                public Integer delay;
                public Reservation reservation;
                public Integer duration;
                public Integer bufferTimePre;
                public Integer bufferTimePost;
                public Integer bufferTimeMode;
                public Integer processing;
                public Integer finishing;
                public ArrayList<SlotService.SlotServiceResource> resources;

                public static class SlotServiceResource extends ServiceObject {
                    public Service.ServiceResource serviceResource;
                    public ArrayList<Employee> resources;
                }
            }
        }
    }

    /**
     * The body that confirmInfo, confirm and move all send. It names the customer, the services
     * with their times, any custom fields, and optionally an existing reservation or a reservation
     * to rebook.
     */
    public static class ConfirmationRequest {
        public Integer customerType;
        public Integer customerMax;
        public Integer scheduleType;
        public Integer timetableDay;
        public Integer date;
        public Customer customer;
        /**
         * Both lists start empty, so jsonObject always sends the services and customFields arrays,
         * even when nothing was added to them.
         */
        public ArrayList<Booking.ConfirmationRequest.ServiceRequest> services = new ArrayList<>();
        public ArrayList<CustomField> customFields = new ArrayList<>();
        public Reservation rebookReservation;
        public Reservation reservation;
        public ReservationCustomer rebookReservationCustomer;
        public ReservationCustomer reservationCustomer;
        public String notes;
        public Double price;
        public Integer customerRequestType;
        public Integer allowInternet;
        public Boolean sendEmail;
        public Boolean future;
        public Boolean overrideTime;

        /**
         * Scalar fields are written only when non-null, and linked objects are sent only by their
         * ids. The rebook links go out under their own keys (rebookIdReservation and
         * rebookIdReservationCustomer), apart from idReservation and idReservationCustomer.
         */
        public JSONObject jsonObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                JSONArray jsonServices = new JSONArray();
                for (Booking.ConfirmationRequest.ServiceRequest request : services) {
                    jsonServices.put(request.jsonObject());
                }
                JSONArray jsonCustomFields = new JSONArray();
                for (CustomField field : customFields) {
                    jsonCustomFields.put(field.jsonObject());
                }
                if (date != null) {
                    // date is an Integer and is sent as it is, unlike the Date slot of each
                    // service, which is converted to seconds.
                    jsonObject.put("date", date);
                }
                if (customer != null) {
                    jsonObject.put("idCustomer", customer.idCustomer);
                }
                if (price != null) {
                    jsonObject.put("price", price);
                }
                if (customerRequestType != null) {
                    jsonObject.put("customerRequestType", customerRequestType);
                }
                if (notes != null) {
                    jsonObject.put("notes", notes);
                }
                if (sendEmail != null) {
                    jsonObject.put("sendEmail", sendEmail);
                }
                if (future != null) {
                    jsonObject.put("future", future);
                }
                if (overrideTime != null) {
                    jsonObject.put("overrideTime", overrideTime);
                }
                if (customerType != null) {
                    jsonObject.put("customerType",customerType);
                }
                if (customerMax != null) {
                    jsonObject.put("customerMax",customerMax);
                }
                if (scheduleType != null) {
                    jsonObject.put("scheduleType", scheduleType);
                }
                if (timetableDay != null) {
                    jsonObject.put("timetableDay", timetableDay);
                }
                if (allowInternet != null) {
                    jsonObject.put("allowInternet",allowInternet);
                }
                if (reservation != null) {
                    jsonObject.put("idReservation",reservation.idReservation);
                }
                if (reservationCustomer != null) {
                    jsonObject.put("idReservationCustomer",reservationCustomer.idReservationCustomer);
                }
                if (rebookReservation != null) {
                    jsonObject.put("rebookIdReservation",rebookReservation.idReservation);
                }
                if (rebookReservationCustomer != null) {
                    jsonObject.put("rebookIdReservationCustomer",rebookReservationCustomer.idReservationCustomer);
                }
                jsonObject.put("services", jsonServices);
                jsonObject.put("customFields", jsonCustomFields);
            } catch (Exception ignored) {}
            return jsonObject;
        }

        /**
         * Describes one service to book, with its start, its timings, its price and its resources.
         * A null field is left out of the JSON.
         */
        public static class ServiceRequest {
            public Service service;
            public Employee employee;
            public Integer startTime;
            public Integer duration;
            public Integer processing;
            public Integer finishing;
            public Integer bufferTimePre;
            public Integer bufferTimePost;
            public Integer bufferTimeMode;
            public Double price;
            public Date slot;
            public Reservation reservation;
            public ArrayList<Booking.ConfirmationRequest.ServiceRequest.ServiceRequestResource> resources;

            public JSONObject jsonObject() {
                JSONObject jsonObject = new JSONObject();
                try {
                    if (service != null) {
                        jsonObject.put("idService", service.idService);
                    }
                    if (employee != null) {
                        jsonObject.put("idEmployee", employee.idEmployee);
                    }
                    if (reservation != null) {
                        jsonObject.put("idReservation", reservation.idReservation);
                    }
                    if (slot != null) {
                        // Like the dates in AvailabilityRequest, the slot is sent as whole Unix
                        // seconds, with the milliseconds dropped by integer division.
                        jsonObject.put("slot", slot.getTime() / 1000);
                    }
                    if (startTime != null) {
                        jsonObject.put("startTime", startTime);
                    }
                    if (duration != null) {
                        jsonObject.put("duration", duration);
                    }
                    if (processing != null) {
                        jsonObject.put("processing", processing);
                    }
                    if (finishing != null) {
                        jsonObject.put("finishing", finishing);
                    }
                    if (bufferTimePre != null) {
                        jsonObject.put("bufferTimePre", bufferTimePre);
                    }
                    if (bufferTimePost != null) {
                        jsonObject.put("bufferTimePost", bufferTimePost);
                    }
                    if (bufferTimeMode != null) {
                        jsonObject.put("bufferTimeMode", bufferTimeMode);
                    }
                    if (price != null) {
                        jsonObject.put("price", price);
                    }
                    if (resources != null) {
                        JSONArray jsonResources = new JSONArray();
                        for (Booking.ConfirmationRequest.ServiceRequest.ServiceRequestResource resource : resources) {
                            jsonResources.put(resource.jsonObject());
                        }
                        jsonObject.put("resources",jsonResources);
                    }
                } catch (Exception ignored) {}
                return jsonObject;
            }

            /**
             * Unlike the availability version, which holds a list, this holds a single chosen
             * Employee. Each key is left out when its field is null, so both null gives an empty
             * object.
             */
            public static class ServiceRequestResource {
                public Service.ServiceResource serviceResource;
                public Employee resource;

                public JSONObject jsonObject() {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        if (serviceResource != null) {
                            jsonObject.put("idServiceResource",serviceResource.idServiceResource);
                        }
                        if (resource != null) {
                            jsonObject.put("idEmployee", resource.idEmployee);
                        }
                    } catch (Exception ignored) {}
                    return jsonObject;
                }
            }
        }
    }

    public static class ConfirmationInfoResponse extends ServiceObject {
        public Date date;

        /**
         * Pairs a service with a list of CustomerPass entries.
         */
        public static class ServiceInfo extends ServiceObject {
            public Service service;
            public ArrayList<CustomerPass> passes;
        }
    }

    /**
     * Both lists start empty. They hold the custom fields used for reservations and for
     * reservation customers.
     */
    public static class BookingDefaults extends ServiceObject {
        public ArrayList<CustomField> reservationCustomFields = new ArrayList<>();
        public ArrayList<CustomField> reservationCustomerCustomFields = new ArrayList<>();
    }

    /**
     * The reply of servicesEmployees. Services are grouped by category, and recents holds a list
     * of reservations.
     */
    public static class ServicesEmployees extends ServiceObject {
        public ArrayList<Service.Categorised> services = new ArrayList<>();
        public ArrayList<Employee> employees = new ArrayList<>();
        public ArrayList<Reservation> recents = new ArrayList<>();

        /**
         * A linear scan that returns the first employee whose id equals the argument, or null if
         * none matches. Integer.equals compares values, not references, so ids outside the small
         * boxed-integer cache still match.
         */
        public Employee employeeForID(Integer idEmployee) {
            for (Employee employee : employees) {
                if (employee.idEmployee.equals(idEmployee)) {
                    return employee;
                }
            }
            return null;
        }

        /**
         * Searches the categories in list order and the services inside each one, returning the
         * first match. If the same id appears in two categories, the earlier category wins, and
         * null is returned when nothing matches.
         */
        public Service serviceForID(Integer idService) {
            for (Service.Categorised category : services) {
                for (Service service : category.services) {
                    if (service.idService.equals(idService)) {
                        return service;
                    }
                }
            }
            return null;
        }
    }

    public static class ResourceType extends ServiceObject {
        public String name;
    }
}

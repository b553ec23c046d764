/*
 * Models one order on the client and sends each action on it to the server as an asynchronous
 * ServiceTask. Most action methods follow the same path. Each copies idOrder, builds a GET or POST
 * against getModelBaseURL() inside a ServiceTaskHandler, parses the reply as a ServiceGetResponse
 * of Order, and runs the task on getExecutor(). For calls that change the order, a wrapping
 * response handler does three things in order on success: it merges the returned order into this
 * instance through fromServiceObject, posts OrderUpdatedNotification, and then calls the caller's
 * handler, so observers and the caller both see the refreshed state. listMonth, listIDs, email,
 * helper and requestPayment pass their reply through without that refresh, and the nested Data
 * classes describe the server's breakdown of an order.
 */
package com.torrovik.manager.service;

import android.util.Log;

import com.torrovik.manager.ArrayUtils;
import com.torrovik.manager.DateUtils;
import com.torrovik.manager.NotificationCenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public fields mirror the server's order record. The keys returned by attributesForJSONObject
 * are spelled exactly as some of these field names, so keep that list in step when a listed field
 * is renamed.
 */
public class Order extends ServiceModel {

    /*attributes*/
    public Integer idOrder;
    /**
     * Human-facing order number. toString returns it and matchesQuery searches it. It is not among
     * the keys in attributesForJSONObject.
     */
    public String orderNumber;

    /**
     * Order timestamp. timeLabel and shortDateLabel both shift it by the current location's
     * timeZoneOffset before formatting it.
     */
    public Date date;

    /**
     * Customer id, listed in attributesForJSONObject. The customer field further down holds the
     * linked record and is marked ServiceObjectJsonIgnore instead.
     */
    public Integer idCustomer;

    /**
     * Money amounts held as boxed Doubles with no initializer, so each is null until a server
     * reply fills it. Of the four, only tip is among the attribute keys.
     */
    public Double tax;
    public Double price;
    public Double tip;
    public Double paid;

    /**
     * Free-text notes, one of the attribute keys.
     */
    public String notes;

    /**
     * Starts false. No method in this class assigns it, not even close or open, so any change
     * reaches it only through a server reply merged into this instance.
     */
    public Boolean closed = false;

    /**
     * Starts false and is marked ServiceObjectJsonIgnore. Like closed, it is not assigned anywhere
     * in this class.
     */
    @ServiceObjectJsonIgnore
    public Boolean isPaid = false;

    /**
     * Boxed and not among the attribute keys. The per-order earning reported by the server sits in
     * Data.Totals.loyaltyPointsEarned.
     */
    public Double loyaltyPoints;

    /**
     * The only collection field named in attributesForJSONObject. employeeTips, by contrast, is
     * not listed there.
     */
    public ArrayList<CustomField> customFields;

    /**
     * Linked records kept beside the ids, both marked ServiceObjectJsonIgnore. matchesQuery reads
     * customer.displayName and tolerates a null customer.
     */
    @ServiceObjectJsonIgnore public Customer customer;
    @ServiceObjectJsonIgnore public Employee employee;

    /**
     * Display strings marked ServiceObjectJsonIgnore. Nothing in this class assigns them, so they
     * hold whatever the code that builds the list put there.
     */
    @ServiceObjectJsonIgnore public String priceLabel;
    @ServiceObjectJsonIgnore public String dateLabel;
    @ServiceObjectJsonIgnore public String statusLabel;

    /**
     * Broadcast names for NotificationCenter. Of the three, only OrderUpdatedNotification is
     * posted by this class, and every time its payload is the order item from the server's reply.
     */
    public static final String OrderAddedNotification = "OrderAddedNotification";
    public static final String OrderUpdatedNotification = "OrderUpdatedNotification";
    public static final String OrderDeletedNotification = "OrderDeletedNotification";

    /**
     * Values written under the tipType key of the setTip request body: 0 for one order-wide tip
     * amount and 1 for a list of per-employee amounts.
     */
    public static final int TIP_TYPE_SINGLE = 0;
    public static final int TIP_TYPE_PER_EMPLOYEE = 1;

    /**
     * Boxed, so null until filled from a reply. Neither setTip overload reads it; each sends its
     * own constant instead.
     */
    public Integer tipType;

    /**
     * Per-employee split of the tip, matching TIP_TYPE_PER_EMPLOYEE. setTip(List) takes its split
     * as a parameter and does not read this field.
     */
    public ArrayList<EmployeeTip> employeeTips;

    /**
     * One employee's share of a tip. setTip(List) sends employee.idEmployee and amount for each
     * entry, so employee must be non-null for an entry to be serialized.
     */
    public static class EmployeeTip extends ServiceObject {
        public Employee employee;
        public Double amount;
    }

    /**
     * Builds a new list on every call holding seven keys: idOrder, date, tip, notes, closed,
     * idCustomer and customFields. Fields such as orderNumber, price, tax, paid, loyaltyPoints,
     * tipType and employeeTips are not named, so they are outside this model's listed attributes.
     */
    @Override
    public ArrayList<String> attributesForJSONObject() {
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("idOrder");
        keys.add("date");
        keys.add("tip");
        keys.add("notes");
        keys.add("closed");
        keys.add("idCustomer");
        keys.add("customFields");
        return keys;
    }

    /**
     * Log tag made from the simple class name, which gives the text "Torrovik::Order". It is used
     * by the debug logs in addProducts, refundPayment and requestPayment.
     */
    private final static String TAG = "Torrovik" + "::" + Order.class.getSimpleName();

    /**
     * Returns orderNumber, which can be null before a reply fills it.
     */
    @Override
    public String toString() {
        return orderNumber;
    }

    /**
     * Case-sensitive substring test. It returns true when the query occurs in orderNumber, and
     * otherwise when a linked customer's displayName contains it. For example, orderNumber
     * "A-1024" with query "102" is true on the first branch, while query "smith" against
     * displayName "Smith" is false because contains does not fold case. An empty query matches any
     * non-null orderNumber, since every string contains the empty string.
     */
    public boolean matchesQuery(String query) {
        boolean matchesQuery;
        if (orderNumber.contains(query)) {
            matchesQuery = true;
        } else if (customer!=null && customer.displayName.contains(query)) {
            matchesQuery = true;
        } else {
            matchesQuery = false;
        }
        return matchesQuery;
    }

    /**
     * Fetches Auth.Info on every call, so the label follows whichever location is current. With no
     * info or no location, the offset stays 0 and date goes to DateUtils.addSeconds unshifted.
     * With a timeZoneOffset of 3600, the value handed to formatTime is date moved by 3600 seconds,
     * which is one hour.
     */
    public String timeLabel() {
        Auth.Info info = DataManager.getInstance().getAuthInfo();
        int offset =0;
        if (info!=null && info.location!=null) {
            offset = info.location.timeZoneOffset;
        }
        return DateUtils.formatTime(DateUtils.addSeconds(date, offset));
    }

    /**
     * Same offset lookup as timeLabel, but the shifted date is passed to formatDate. The shift
     * happens before formatting, so near midnight it can change which calendar day is shown.
     */
    public String shortDateLabel() {
        Auth.Info info = DataManager.getInstance().getAuthInfo();
        int offset =0;
        if (info!=null && info.location!=null) {
            offset = info.location.timeZoneOffset;
        }
        return DateUtils.formatDate(DateUtils.addSeconds(date, offset));
    }

    /**
     * Shape of the reply from the month endpoint: a display label for the month and the orders
     * that fall in it.
     */
    public static class ListMonth extends ServiceObject {
        public String monthLabel;
        public ArrayList<Order> orders;
    }
    /**
     * Requests one month of orders. year and month are written with String.valueOf, so each
     * Integer appears as plain digits and a null one appears as the text null. The reply goes
     * straight to the caller: this instance is not refreshed and no notification is posted, even
     * though it is an instance method.
     */
    public void listMonth(final Integer year, final Integer month, ServiceTaskResponseHandler<ServiceGetResponse<ListMonth>> listMonthResponseHandler) {
        ServiceTaskHandler listMonthTaskHandler = new ServiceTaskHandler<ServiceGetResponse<Order.ListMonth>>() {

            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/month?year=" + String.valueOf(year) + "&month=" + String.valueOf(month));
            }

            @Override
            public ServiceGetResponse<Order.ListMonth> getResponse(ServiceTask.HttpResponse response) {
                // Passing ListMonth.class tells ServiceGetResponse which type to build the reply
                // item as.
                ServiceGetResponse<Order.ListMonth> getListMonthResponse = new ServiceGetResponse<Order.ListMonth>(response, Order.ListMonth.class);
                return getListMonthResponse;
            }
        };

        new ServiceTask<ServiceGetResponse<Order.ListMonth>>(listMonthTaskHandler, listMonthResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Loads several orders by id in one GET. The ids list is turned into a JSONArray whose text
     * form is appended as the ids value, so ids 3 and 7 appear as an array literal such as [3,7],
     * and an empty list sends an empty array. The reply is a ServiceListResponse of Order, handed
     * to the caller unchanged.
     */
    public void listIDs(final ArrayList<Integer> ids, ServiceTaskResponseHandler<ServiceListResponse<Order>> listIDsResponseHandler) {
        ServiceTaskHandler listIDsTaskHandler = new ServiceTaskHandler<ServiceListResponse<Order>>() {

            @Override
            public ServiceTask.HttpRequest getRequest() {
                JSONArray jsonArray = ArrayUtils.jsonArrayFromArrayList(ids);
                return new Auth.HttpGet(getModelBaseURL() + "/ids?ids=" + jsonArray.toString());
            }

            @Override
            public ServiceListResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                // ServiceListResponse is given Order.class so each element of the reply is built
                // as an Order.
                ServiceListResponse<Order> listResponse = new ServiceListResponse<Order>(response, Order.class);
                return listResponse;
            }
        };

        new ServiceTask<ServiceListResponse<Order>>(listIDsTaskHandler, listIDsResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Asks the server to email this order, identified by its id. The reply is a plain
     * ServiceResponse, and because the caller's handler goes straight to ServiceTask, this
     * instance is not refreshed.
     */
    public void email(ServiceTaskResponseHandler<ServiceResponse> emailResponseHandler) {
        // Copied now, so the URL carries the id as it was when email was called, even if idOrder
        // changes before the task builds its request.
        final Integer serverRecordId = this.idOrder;
        ServiceTaskHandler emailTaskHandler = new ServiceTaskHandler<ServiceResponse>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/email?id=" + String.valueOf(serverRecordId));
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse response) {
                ServiceResponse emailResponse = new ServiceResponse(response);
                return emailResponse;
            }
        };
        new ServiceTask<ServiceResponse>(emailTaskHandler, emailResponseHandler).executeOnExecutor(getExecutor());
    }

    /*GETS*/

    public void open(final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        // Reopens this order on the server. The id is fixed at call time in the same way as in
        // email, and the reply refreshes this instance through the wrapper below.
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler openTaskHandler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                // For order 12 this requests "/open?id=12". A null idOrder becomes "id=null"
                // through String.valueOf.
                return new Auth.HttpGet(getModelBaseURL() + "/open?id=" + String.valueOf(serverRecordId));
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        // Wraps the caller's handler. On success it first merges the server's order into this
        // object, then tells observers, then reports to the caller, so the caller sees this
        // instance already updated. Errors go straight to the caller and leave this object as it
        // was.
        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                // Must run before the notification, so any listener that reads this instance
                // rather than the payload already sees the new values.
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        // Hands the task to getExecutor() and returns at once. Results arrive only through
        // responseHandler.
        new ServiceTask<ServiceGetResponse<Order>>(openTaskHandler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Closes the order, and sendEmailAndText becomes email=1 or email=0. For example, order 12
     * with true requests "/close?id=12&email=1". On success the reply is merged,
     * OrderUpdatedNotification is posted, and then the caller is called, in the same order as in
     * open.
     */
    public void close(boolean sendEmailAndText, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler emailTaskHandler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/close?id=" + String.valueOf(serverRecordId) + "&email=" + (sendEmailAndText ? "1" : "0"));
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(emailTaskHandler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Fetches an OrderHelper for this order. The id goes under the query key order rather than id,
     * for example "/helper?order=12". The caller's handler is given to ServiceTask directly, so
     * there is no merge and no notification.
     */
    public void helper(ServiceTaskResponseHandler<ServiceGetResponse<OrderHelper>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler emailTaskHandler = new ServiceTaskHandler<ServiceGetResponse<OrderHelper>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/helper?order=" + String.valueOf(serverRecordId));
            }

            @Override
            public ServiceGetResponse<OrderHelper> getResponse(ServiceTask.HttpResponse response) {
                // The reply item is built as OrderHelper, not Order, so it could not be merged
                // into this instance the way the order-returning calls are.
                ServiceGetResponse<OrderHelper> itemResponse = new ServiceGetResponse<OrderHelper>(response, OrderHelper.class);
                return itemResponse;
            }
        };

        new ServiceTask<ServiceGetResponse<OrderHelper>>(emailTaskHandler, responseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Adds a quantity of one product, credited to an optional employee. The values are
     * concatenated as they are. Order 12, product 5, quantity 2 and no employee give
     * "/addProduct?id=12&product=5&quantity=2&employee=", with the employee value left empty.
     */
    public void addProduct(final Product product, final int quantity, final Employee employee, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                // product is dereferenced only when the task builds its request, so it must still
                // be non-null then. The employee ternary is what allows a null employee.
                return new Auth.HttpGet(getModelBaseURL() + "/addProduct" + "?id=" + serverRecordId + "&product=" + product.idProduct + "&quantity=" + quantity + "&employee=" + (employee!=null ? employee.idEmployee : ""));
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler addProductResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, addProductResponseHandler).executeOnExecutor(getExecutor());
    }



    /**
     * Adds several products in one POST. The map gives each product's quantity, and the employee
     * goes in the query exactly as in addProduct.
     */
    public void addProducts(final Map<Product, Integer> quantities, final Employee employee, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        // Logs the map's toString at call time, before any request is built.
        Log.d(TAG, "order add products: " + quantities);

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                // Only id and employee travel in the URL. The products and quantities go in the
                // JSON body built below.
                Auth.HttpPost httpPost = new Auth.HttpPost(getModelBaseURL() + "/addProducts" + "?id=" + serverRecordId + "&employee=" + (employee!=null ? employee.idEmployee : ""));
                httpPost.setHeader("Content-type", "application/json");

                try {
                    JSONObject jsonBody = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    // Produces a body of the form {"quantities":[{"product":5,"quantity":2},
                    // ...]}, with entries in the map's iteration order. A map holds each key once,
                    // so each product yields one entry, and an empty map sends an empty quantities
                    // array.
                    for (Map.Entry<Product, Integer> entry : quantities.entrySet()) {
                        Product product = entry.getKey();
                        Integer quantity = entry.getValue();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("product", product.idProduct);
                        jsonObject.put("quantity",quantity);
                        jsonArray.put(jsonObject);
                    }
                    jsonBody.put("quantities", jsonArray);
                    httpPost.setBody(jsonBody.toString());
                } catch (Exception e) {
                    // A failure while building the JSON is only logged. The POST is still
                    // returned, without a body if the failure came before setBody.
                    Log.d(TAG, "AddProducts error: " + e.toString());
                }

                return httpPost;
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler addProductsResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                // Same merge, notify and forward order as in open, applied to the order returned
                // after the bulk add.
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, addProductsResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Asks the server to find the product matching a barcode and add it to this order. Only the id
     * is in the URL; the barcode is attached with addPostParam.
     */
    public void addProductWithBarcode(final String barcode, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        // The reply is the whole updated order, so the wrapper can refresh this instance without a
        // second fetch.
        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost httpPost = new Auth.HttpPost(getModelBaseURL() + "/addProductWithBarcode?id=" + String.valueOf(serverRecordId));
                httpPost.setHeader("Content-type", "application/json");

                httpPost.addPostParam("barcode", barcode);

                return httpPost;
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Same URL pattern as addProduct, but with a service id and no quantity. Order 12, service 9
     * and employee 4 give "/addService?id=12&service=9&employee=4", and a null employee leaves the
     * value empty.
     */
    public void addService(final Service service, final Employee employee, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/addService" + "?id=" + serverRecordId + "&service=" + service.idService + "&employee=" + (employee!=null ? employee.idEmployee : ""));
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Attaches an existing reservation by its idReservation, for example
     * "/addReservation?id=12&reservation=30". reservation is read only when the request is built,
     * so it must be non-null at that point.
     */
    public void addReservation(final Reservation reservation, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/addReservation?id=" + String.valueOf(serverRecordId) + "&reservation=" + reservation.idReservation);
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Attaches a reservation customer record by idReservationCustomer, using the query key
     * reservationCustomer. The reply refreshes this order.
     */
    public void addReservationCustomer(final ReservationCustomer reservationCustomer, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/addReservationCustomer?id=" + String.valueOf(serverRecordId) + "&reservationCustomer=" + reservationCustomer.idReservationCustomer);
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Attaches a customer pass by idCustomerPass, using the query key customerPass. Success merges
     * the server's order, notifies observers, then calls the caller.
     */
    public void addCustomerPass(final CustomerPass customerPass, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/addCustomerPass?id=" + String.valueOf(serverRecordId) + "&customerPass=" + customerPass.idCustomerPass);
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Adds a gift card by idGiftCard, using the query key giftCard. The flow is otherwise
     * identical to addCustomerPass.
     */
    public void addGiftCard(final GiftCard giftCard, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/addGiftCard?id=" + String.valueOf(serverRecordId) + "&giftCard=" + giftCard.idGiftCard);
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Posts the charge's own jsonObject() as the whole request body, with only the order id in the
     * query. The server's reply then replaces this order's state.
     */
    public void addCharge(final OrderItem.Charge charge, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost httpPost = new Auth.HttpPost(getModelBaseURL() + "/addCharge?id=" + String.valueOf(serverRecordId));
                httpPost.setHeader("Content-type", "application/json");

                try {
                    // jsonObject() runs when getRequest runs, not when addCharge is called, so any
                    // change to charge made in between is what gets sent.
                    String chargeJSON = charge.jsonObject().toString();

                    httpPost.setBody(chargeJSON);
                } catch (Exception e) {
                }

                return httpPost;
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Same shape as addCharge, but for a discount item posted to addDiscount. The discount is
     * serialized when the request is built.
     */
    public void addDiscount(final OrderItem.Discount discount, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost httpPost = new Auth.HttpPost(getModelBaseURL() + "/addDiscount?id=" + String.valueOf(serverRecordId));
                httpPost.setHeader("Content-type", "application/json");

                try {
                    String discountJSON = discount.jsonObject().toString();

                    httpPost.setBody(discountJSON);
                } catch (Exception e) {
                }

                return httpPost;
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Posts the payment item as the body and puts tip in the query through String.valueOf. A tip
     * of 5.0 gives "&tip=5.0", and a null tip gives "&tip=null".
     */
    public void addPayment(final OrderItem.Payment payment, final Double tip, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost httpPost = new Auth.HttpPost(getModelBaseURL() + "/addPayment?id=" + String.valueOf(serverRecordId) + "&tip=" + String.valueOf(tip));
                httpPost.setHeader("Content-type", "application/json");

                try {
                    String paymentJSON = payment.jsonObject().toString();

                    httpPost.setBody(paymentJSON);
                } catch (Exception e) {
                }

                return httpPost;
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Charges a stored card with a GET. The card is named only by idCustomerCreditCard. amount is
     * a primitive double joined into the URL, so 20 appears as "amount=20.0" and 25.5 as
     * "amount=25.5".
     */
    public void addPaymentSavedCreditCard(final double amount, final CustomerCreditCard creditCard,  final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                ServiceTask.HttpRequest httpRequest = new Auth.HttpGet(getModelBaseURL() + "/addPaymentSavedCreditCard" + "?id=" + String.valueOf(serverRecordId) + "&amount=" + amount + "&idCustomerCreditCard=" + creditCard.idCustomerCreditCard);
                return httpRequest;
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Pays with a card not yet stored. The JSON body carries amount, processor and saveCard, then
     * every cardDetails entry as its own top-level key. saveCreditCard is sent so the server can
     * decide whether to keep the card.
     */
    public void addPaymentNewCreditCard(final double amount, final Integer processor, final HashMap<String, String> cardDetails, final Boolean saveCreditCard, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost httpPost = new Auth.HttpPost(getModelBaseURL() + "/addPaymentNewCreditCard?id=" + String.valueOf(serverRecordId));
                httpPost.setHeader("Content-type", "application/json");

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("amount", amount);
                    // JSONObject.put with a null value leaves the key out, so a null processor or
                    // saveCreditCard is simply absent from the body.
                    jsonObject.put("processor", processor);

                    jsonObject.put("saveCard", saveCreditCard);

                    // put replaces an existing key. A cardDetails entry named amount, processor or
                    // saveCard would therefore override the value set above. Entries are copied in
                    // the HashMap's iteration order.
                    for (Map.Entry<String, String> entry : cardDetails.entrySet()) {
                        jsonObject.put(entry.getKey(), entry.getValue());
                    }

                    String cardDetailsString = jsonObject.toString();
                    httpPost.setBody(cardDetailsString);
                } catch (Exception e) {
                }

                return httpPost;
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Sends the whole item, as built by orderItem.jsonObject(), to saveItem. The totals and items
     * this instance holds afterward come from the server's reply, not from the item that was sent.
     */
    public void saveItem(final OrderItem orderItem, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost httpPost = new Auth.HttpPost(getModelBaseURL() + "/saveItem?id=" + String.valueOf(serverRecordId));
                httpPost.setHeader("Content-type", "application/json");

                try {
                    String orderItemJSON = orderItem.jsonObject().toString();
                    httpPost.setBody(orderItemJSON);
                } catch (Exception e) {
                }

                return httpPost;
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler saveItemResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, saveItemResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Removes one line item by its idOrderItem. Order 12 and item 40 give
     * "/deleteItem?id=12&item=40". The returned order then replaces local state.
     */
    public void deleteItem(final OrderItem orderItem, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                return new Auth.HttpGet(getModelBaseURL() + "/deleteItem" + "?id=" + String.valueOf(serverRecordId) + "&item=" + orderItem.idOrderItem);
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Refunds part or all of a payment line. Unlike most calls here, the URL has no query: the
     * order id goes in the JSON body as order, next to orderItem, amount and processorRefund.
     */
    public void refundPayment(final OrderItem payment, final Double amount, final boolean processorRefund, final OrderItem.CustomerPayment customerPayment, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler refundTaskHandler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {

                Auth.HttpPost httpPost = new Auth.HttpPost(getModelBaseURL() + "/refundPayment");
                httpPost.setHeader("Content-type", "application/json");

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("order", serverRecordId);
                    jsonObject.put("orderItem", payment.idOrderItem);
                    jsonObject.put("amount", amount);
                    jsonObject.put("processorRefund", processorRefund);
                    // customerPayment is optional. When present, it is nested as its own JSON
                    // object; when null, the key is left out of the body entirely.
                    if (customerPayment!=null) {
                        jsonObject.put("customerPayment", customerPayment.jsonObject());
                    }

                    Log.d(TAG, "refund JSON: " + jsonObject + toString());

                    String refundJSON = jsonObject.toString();
                    httpPost.setBody(refundJSON);
                } catch (Exception e) {
                    // A JSON error is only logged. The POST is still returned, without a body if
                    // the failure came before setBody.
                    Log.d(TAG, "problem! " + e.toString());
                }

                return httpPost;
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        // Refunds change the order, so the reply is merged and announced just as in open before
        // the caller hears of it.
        ServiceTaskResponseHandler refundResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(refundTaskHandler, refundResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Sends a payment request for this order with amount and details in the JSON body, and the
     * order id as order. The wrapper below only forwards, so this instance is not refreshed and no
     * notification is posted.
     */
    public void requestPayment(final Double amount, final String details, final ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler requestTaskHandler = new ServiceTaskHandler<ServiceResponse>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {

                Auth.HttpPost httpPost = new Auth.HttpPost(getModelBaseURL() + "/requestPayment");
                httpPost.setHeader("Content-type", "application/json");

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("order", serverRecordId);
                    jsonObject.put("amount", amount);
                    jsonObject.put("details", details);

                    Log.d(TAG, "request JSON: " + jsonObject + toString());

                    String requestPaymentJSON = jsonObject.toString();
                    httpPost.setBody(requestPaymentJSON);
                } catch (Exception e) {
                    Log.d(TAG, "problem! " + e.toString());
                }

                return httpPost;
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse response) {
                ServiceResponse serviceResponse = new ServiceResponse(response);
                return serviceResponse;
            }
        };

        // Pass-through wrapper: both callbacks forward to responseHandler with nothing done in
        // between.
        ServiceTaskResponseHandler refundResponseHandler = new ServiceTaskResponseHandler<ServiceResponse>() {

            @Override
            public void onTaskCompleted(ServiceResponse serviceTaskResponse) {
                    responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceResponse>(requestTaskHandler, refundResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Sets one tip for the whole order. An amount of 5.0 gives the body
     * {"tipType":0,"amount":5.0}. Both setTip overloads post to the same URL and differ only in
     * the body.
     */
    public void setTip(final Double amount, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost httpPost = new Auth.HttpPost(getModelBaseURL() + "/setTip?id=" + String.valueOf(serverRecordId));
                httpPost.setHeader("Content-type", "application/json");

                try {
                    JSONObject jsonObject = new JSONObject();

                    // The constant, not the tipType field, tells the server which body form
                    // follows.
                    jsonObject.put("tipType", TIP_TYPE_SINGLE);
                    jsonObject.put("amount", amount);
                    httpPost.setBody(jsonObject.toString());
                } catch (Exception e) {
                }

                return httpPost;
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }

    /**
     * Splits the tip by employee, in list order. Tips of 3.0 for employee 4 and 2.5 for employee 7
     * give {"tipType":1,"employeeTips":[{"employee":4,"amount":3.0},{"employee":7,"amount":2.5}]}.
     * An empty list sends an empty employeeTips array.
     */
    public void setTip(final List<EmployeeTip> tips, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> responseHandler) {
        final Integer serverRecordId = idOrder;

        ServiceTaskHandler handler = new ServiceTaskHandler<ServiceGetResponse<Order>>()
        {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost httpPost = new Auth.HttpPost(getModelBaseURL() + "/setTip?id=" + String.valueOf(serverRecordId));
                httpPost.setHeader("Content-type", "application/json");

                try {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("tipType", TIP_TYPE_PER_EMPLOYEE);
                    JSONArray jsonArray = new JSONArray();
                    for (EmployeeTip tip : tips) {
                        JSONObject jsonObject = new JSONObject();
                        // idEmployee is read here, so every tip in the list needs a non-null
                        // employee.
                        jsonObject.put("employee", tip.employee.idEmployee);
                        jsonObject.put("amount", tip.amount);
                        jsonArray.put(jsonObject);
                    }
                    jsonBody.put("employeeTips", jsonArray);
                    httpPost.setBody(jsonBody.toString());
                } catch (Exception e) {
                }

                return httpPost;
            }

            @Override
            public ServiceGetResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Order> itemResponse = new ServiceGetResponse<Order>(response, Order.class);
                return itemResponse;
            }
        };

        ServiceTaskResponseHandler getOrderResponseHandler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> serviceTaskResponse) {
                // Same merge, notify and forward order as the single-amount overload. The
                // refreshed tip fields come from the reply.
                fromServiceObject(serviceTaskResponse.item);
                NotificationCenter.getInstance().postNotification(OrderUpdatedNotification, serviceTaskResponse.item);
                responseHandler.onTaskCompleted(serviceTaskResponse);
            }

            @Override
            public void onError(Exception exception) {
                responseHandler.onError(exception);
            }
        };

        new ServiceTask<ServiceGetResponse<Order>>(handler, getOrderResponseHandler).executeOnExecutor(getExecutor());
    }


    /*DATA OBJECTS*/

    public static class Data extends ServiceObject {
        /**
         * Breakdown of an order as the server reports it: a currency symbol, line items grouped by
         * kind, totals, per-tax totals and the tip split. An instance is held in the data field
         * below.
         */
        public String currencySymbol;
        public Items items;
        public Totals totals;
        public ArrayList<TaxTotal> taxTotals;
        public ArrayList<EmployeeTip> employeeTips;

        /**
         * Line items grouped by kind. All five groups use the same OrderItem type, so the group an
         * item sits in tells its kind.
         */
        public static class Items extends ServiceObject {
            public ArrayList<OrderItem> products;
            public ArrayList<OrderItem> payments;
            public ArrayList<OrderItem> charges;
            public ArrayList<OrderItem> discounts;
            public ArrayList<OrderItem> reservations;
        }

        /**
         * Server-computed sums held as boxed Doubles, so each may be null. Nothing in this class
         * computes or checks them against the item lists.
         */
        public static class Totals extends ServiceObject {
            public Double subtotal;
            public Double total;
            public Double payments;
            public Double charges;
            public Double discounts;
            public Double remainder;
            public Double tip;
            public Double loyaltyPointsEarned;
        }

        /**
         * Total collected for one Tax, one entry per tax in taxTotals.
         */
        public static class TaxTotal extends ServiceObject {
            public Tax tax;
            public Double total;
        }

    }
    /**
     * Marked ServiceObjectJsonIgnore like the other display-only fields. No method in this class
     * reads or assigns it.
     */
    @ServiceObjectJsonIgnore
    public Data data;
}

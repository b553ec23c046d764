/*
 * Represents a customer record: contact, address and consent fields, its custom fields, and
 * display labels and statistics marked to be left out of JSON. Local helpers search the record by
 * text and label the gender code. Each remaining method builds one asynchronous ServiceTask and
 * runs it on getExecutor(). The task's handler supplies an HTTP request against getModelBaseURL()
 * and parses the reply into a list or a single-item response. The photo-add, card-add and
 * card-delete requests wrap the caller's handler so that a NotificationCenter notification is
 * posted before the caller hears of success, while errors are passed straight through.
 */
package com.torrovik.manager.service;

import android.util.Log;

import com.torrovik.manager.NotificationCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Customer extends ServiceModel {

    public static final String CustomerAddedNotification = "CustomerAddedNotification";
    public static final String CustomerDeletedNotification = "CustomerDeletedNotification";
    public static final String CustomerUpdatedNotification = "CustomerUpdatedNotification";

    /**
     * Codes stored in gender; genderLabel maps them to display text.
     */
    public static final String GENDER_MALE = "M";
    public static final String GENDER_FEMALE = "F";

    /**
     * Log tag, giving "Torrovik::Customer".
     */
    private static final String TAG = "Torrovik::" + "Customer";

    public Integer idCustomer;
    public String firstName;
    public String lastName;
    public String displayName;
    public String company;
    public String email;
    public Integer dateOfBirth;
    public String gender;
    public String notes;
    public String phone;
    public String homePhone;
    public Integer sendNotifications;

    public String address;
    public String address2;
    public String city;
    public String suburb;
    public String region;
    public String postcode;
    public String country;

    public Boolean acceptMarketingConsent;

    @ServiceObjectJsonIgnore
    public String dateOfBirthLabel;
    @ServiceObjectJsonIgnore
    public String createdLabel;
    @ServiceObjectJsonIgnore
    public String loyaltyPointBalanceLabel;

    /**
     * Unlike customerNotes and stats, this list is named in attributesForJSONObject.
     */
    public ArrayList<CustomField> customFields;
    @ServiceObjectJsonIgnore
    public ArrayList<CustomerNote> customerNotes;
    @ServiceObjectJsonIgnore
    public Stats stats;

    /**
     * Per-customer aggregates. The IsHigh flags are plain fields, and nothing here computes them
     * from the rates.
     */
    public static class Stats extends ServiceObject {
        public Integer orderCount;
        public Double orderRevenue;
        public Double orderTips;
        public Integer reservationCount;
        public Double reservationRevenue;
        public Integer cancellationCount;
        public Integer checkinCount;
        public Integer noShowCount;
        public Double cancellationRate;
        public Double checkinRate;
        public Double noShowRate;
        public Boolean cancellationRateIsHigh;
        public Boolean checkinRateIsHigh;
        public Boolean noShowRateIsHigh;
    }


    /**
     * Reply shape for cardsPasses: three lists parsed together from one response.
     */
    public static class CardsPasses extends ServiceObject {
        public ArrayList<CustomerCreditCard> creditCards;
        public ArrayList<CustomerPass> passes;
        public ArrayList<GiftCard> giftCards;
    }

    @Override
    public ArrayList<String> attributesForJSONObject() {
        ArrayList<String> array = new ArrayList<>();
        array.add("idCustomer");
        array.add("firstName");
        array.add("lastName");
        array.add("company");
        array.add("email");
        array.add("dateOfBirth");
        array.add("gender");
        array.add("notes");
        array.add("phone");
        array.add("homePhone");
        array.add("sendNotifications");
        array.add("address");
        array.add("address2");
        array.add("city");
        array.add("suburb");
        array.add("region");
        array.add("postcode");
        array.add("country");
        array.add("acceptMarketingConsent");
        array.add("customFields");
        return array;
    }


    public Boolean matchesQuery(String query) {
        // Lowercases the query once, then tests the fields in turn by substring, and the first
        // match returns true; for example "smi" matches a displayName of "Anna Smith". firstName
        // and lastName are only searched through displayName. A null query throws
        // NullPointerException, and an empty query matches any customer with at least one of the
        // five fields set.
        query = query.toLowerCase();
        if (phone != null) {
            Log.d(TAG, "query: "+query+" phone: "+phone.toLowerCase());
        }
        if (displayName != null && displayName.toLowerCase().contains(query)) {
            return true;
        } else if (company != null && company.toLowerCase().contains(query)) {
            return true;
        } else if (email != null && email.toLowerCase().contains(query)) {
            return true;
        } else if (phone != null && phone.toLowerCase().contains(query)) {
            return true;
        } else if (homePhone != null && homePhone.toLowerCase().contains(query)) {
            return true;
        }
        return false;
    }

    public String genderLabel() {
        // Null and any code other than "F" or "M" give "None". The comparison is case-sensitive,
        // so "f" also gives "None".
        if (gender != null) {
            if (gender.equals(GENDER_FEMALE)) {
                return "Female";
            } else if (gender.equals(GENDER_MALE)) {
                return "Male";
            }
        }
        return "None";
    }

    @Override
    public String toString() {
        return displayName;
    }


    public void reservations(ServiceTaskResponseHandler<ServiceListResponse<Reservation>> responseHandler) {

        // Copies the id into a final local at call time, so the request is built with that id even
        // if the field changes before the task runs.
        final Integer idCustomer = this.idCustomer;

        ServiceTask<ServiceListResponse<Reservation>> getCustomerReservations =
                new ServiceTask<>(new ServiceTaskHandler<ServiceListResponse<Reservation>>() {
                    @Override
                    public ServiceTask.HttpRequest getRequest() {
                        // GET to the base URL plus /reservations with the id as a query parameter.
                        // A null id becomes the text "null" through String.valueOf.
                        return new Auth.HttpGet(getModelBaseURL() + "/reservations?id=" + String.valueOf(idCustomer));
                    }

                    @Override
                    public ServiceListResponse<Reservation> getResponse(ServiceTask.HttpResponse response) {
                        return new ServiceListResponse<>(response, Reservation.class);
                    }
                }, responseHandler);
        // Runs on the executor from getExecutor(); the caller's handler receives the parsed list
        // or the error.
        getCustomerReservations.executeOnExecutor(getExecutor());
    }

    public void orders(ServiceTaskResponseHandler<ServiceListResponse<Order>> responseHandler) {
        final Integer idCustomer = this.idCustomer;
        ServiceTask<ServiceListResponse<Order>> getOrders =
                new ServiceTask<>(new ServiceTaskHandler<ServiceListResponse<Order>>() {
                    @Override
                    public ServiceTask.HttpRequest getRequest() {
                        // Same pattern as reservations, against /orders and parsing Order items.
                        return new Auth.HttpGet(getModelBaseURL() + "/orders?id=" + String.valueOf(idCustomer));
                    }

                    @Override
                    public ServiceListResponse<Order> getResponse(ServiceTask.HttpResponse response) {
                        return new ServiceListResponse<>(response, Order.class);
                    }
                }, responseHandler);
        getOrders.executeOnExecutor(getExecutor());
    }

    public void forms(ServiceTaskResponseHandler<ServiceListResponse<CustomerForm>> responseHandler) {
        final Integer idCustomer = this.idCustomer;
        ServiceTask<ServiceListResponse<CustomerForm>> getForms =
                new ServiceTask<>(new ServiceTaskHandler<ServiceListResponse<CustomerForm>>() {
                    @Override
                    public ServiceTask.HttpRequest getRequest() {
                        // Same pattern against /forms, parsing CustomerForm items.
                        return new Auth.HttpGet(getModelBaseURL() + "/forms?id=" + String.valueOf(idCustomer));
                    }

                    @Override
                    public ServiceListResponse<CustomerForm> getResponse(ServiceTask.HttpResponse response) {
                        return new ServiceListResponse<>(response, CustomerForm.class);
                    }
                }, responseHandler);
        getForms.executeOnExecutor(getExecutor());
    }

    public void cardsPasses(ServiceTaskResponseHandler<ServiceGetResponse<CardsPasses>> responseHandler) {
        final Integer idCustomer = this.idCustomer;
        ServiceTask<ServiceGetResponse<CardsPasses>> getCardsPasses =
                new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<CardsPasses>>() {
                    @Override
                    public ServiceTask.HttpRequest getRequest() {
                        return new Auth.HttpGet(getModelBaseURL() + "/cardsPasses?id=" + String.valueOf(idCustomer));
                    }

                    @Override
                    public ServiceGetResponse<CardsPasses> getResponse(ServiceTask.HttpResponse response) {
                        // ServiceGetResponse parses the reply as one CardsPasses object rather
                        // than a list.
                        return new ServiceGetResponse<>(response, CardsPasses.class);
                    }
                }, responseHandler);
        getCardsPasses.executeOnExecutor(getExecutor());
    }

    public void photos(ServiceTaskResponseHandler<ServiceListResponse<Photo>> responseHandler) {
        final Integer idCustomer = this.idCustomer;
        ServiceTask<ServiceListResponse<Photo>> getPhotos =
                new ServiceTask<>(new ServiceTaskHandler<ServiceListResponse<Photo>>() {
                    @Override
                    public ServiceTask.HttpRequest getRequest() {
                        // Same pattern against /photos, parsing Photo items.
                        return new Auth.HttpGet(getModelBaseURL() + "/photos?id=" + String.valueOf(idCustomer));
                    }

                    @Override
                    public ServiceListResponse<Photo> getResponse(ServiceTask.HttpResponse response) {
                        return new ServiceListResponse<>(response, Photo.class);
                    }
                }, responseHandler);
        getPhotos.executeOnExecutor(getExecutor());
    }

    public void addPhoto(final String caption, final File photo, final ServiceTaskResponseHandler<ServiceGetResponse<Photo>> responseHandler) {
        final Integer idCustomer = this.idCustomer;
        final ServiceTask<ServiceGetResponse<Photo>> addPhoto =
                new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<Photo>>() {
                    @Override
                    public ServiceTask.HttpRequest getRequest() {
                        // POST carrying the caption as a form parameter and the file as an upload
                        // named photo.
                        Auth.HttpPost httpRequest = new Auth.HttpPost(getModelBaseURL() + "/addPhoto?id=" + String.valueOf(idCustomer));
                        httpRequest.addPostParam("caption", caption);
                        httpRequest.addFile("photo", photo);
                        return httpRequest;
                    }

                    @Override
                    public ServiceGetResponse<Photo> getResponse(ServiceTask.HttpResponse response) {
                        return new ServiceGetResponse<>(response, Photo.class);
                    }
                }, new ServiceTaskResponseHandler<ServiceGetResponse<Photo>>() {
                    @Override
                    public void onTaskCompleted(ServiceGetResponse<Photo> response) {
                        // Posts "PhotoAddedNotification" with the parsed photo before forwarding,
                        // so observers hear of it no later than the caller. The error path posts
                        // nothing.
                        NotificationCenter.getInstance().postNotification("PhotoAddedNotification", response.item);
                        responseHandler.onTaskCompleted(response);
                    }

                    @Override
                    public void onError(Exception error) {
                        responseHandler.onError(error);
                    }
                });
        addPhoto.executeOnExecutor(getExecutor());
    }

    public void merge(final ArrayList<Customer> customersToMerge, ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        ServiceTask<ServiceResponse> merge = new ServiceTask<>(new ServiceTaskHandler<ServiceResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                // Reads idCustomer from the enclosing customer when the request is built, not when
                // merge is called. The body is {"customers":[...]} with the ids of
                // customersToMerge in list order, so ids 4 and 9 give {"customers":[4,9]}.
                Auth.HttpPut httpPut = new Auth.HttpPut(getModelBaseURL() + "/merge?id=" + Customer.this.idCustomer);
                httpPut.setHeader("Content-type", "application/json");
                try {
                    JSONObject object = new JSONObject();
                    JSONArray customerArray = new JSONArray();
                    for(int i = 0; i < customersToMerge.size(); i++) {
                        customerArray.put(customersToMerge.get(i).idCustomer);
                    }
                    object.put("customers", customerArray);
                    httpPut.setBody(object.toString());
                } catch (Exception ignore) {}
                return httpPut;
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse response) {
                return new ServiceResponse(response);
            }
        }, responseHandler);
        merge.executeOnExecutor(getExecutor());
    }

    public void addCreditCard(final Integer processor, final HashMap<String, String> creditCardParams, final ServiceTaskResponseHandler<ServiceGetResponse<CustomerCreditCard>> responseHandler) {
        ServiceTask<ServiceGetResponse<CustomerCreditCard>> addCard = new ServiceTask<>(new ServiceTaskHandler<ServiceGetResponse<CustomerCreditCard>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                // The body holds processor plus each entry of creditCardParams as a top-level key.
                // A parameter named "processor" replaces the processor value, because put
                // overwrites an existing key.
                Auth.HttpPut httpPut = new Auth.HttpPut(getModelBaseURL() + "/addCreditCard?id=" + Customer.this.idCustomer);
                httpPut.setHeader("Content-type", "application/json");
                try {
                    JSONObject object = new JSONObject();
                    object.put("processor", processor);
                    for(Map.Entry<String, String> pairs: creditCardParams.entrySet()) {
                        object.put(pairs.getKey(), pairs.getValue());
                    }
                    httpPut.setBody(object.toString());
                } catch (Exception ignore) {}
                return httpPut;
            }

            @Override
            public ServiceGetResponse<CustomerCreditCard> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<>(response, CustomerCreditCard.class);
            }
        }, new ServiceTaskResponseHandler<ServiceGetResponse<CustomerCreditCard>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<CustomerCreditCard> response) {
                // Announces the card the server returned in response.item.
                NotificationCenter.getInstance().postNotification(CustomerCreditCard.CustomerCreditCardAddedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception error) {
                responseHandler.onError(error);
            }
        });
        addCard.executeOnExecutor(getExecutor());
    }

    public void deleteCreditCard(final CustomerCreditCard creditCard, ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        ServiceTask<ServiceResponse> deleteCard = new ServiceTask<>(new ServiceTaskHandler<ServiceResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                // The id in this URL is the card's own id, not the customer's.
                return new Auth.HttpPut(getModelBaseURL() + "/deleteCreditCard?id=" + creditCard.idCustomerCreditCard);
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse response) {
                return new ServiceResponse(response);
            }
        }, new ServiceTaskResponseHandler<ServiceResponse>() {
            @Override
            public void onTaskCompleted(ServiceResponse response) {
                // Posts the card object the caller passed in, not anything taken from the reply.
                NotificationCenter.getInstance().postNotification(CustomerCreditCard.CustomerCreditCardDeletedNotification, creditCard);
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception error) {
                responseHandler.onError(error);
            }
        });
        deleteCard.executeOnExecutor(getExecutor());
    }
}

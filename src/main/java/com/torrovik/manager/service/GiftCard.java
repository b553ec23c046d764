/*
 * Represents a gift card with its balance, owner and transaction history, plus helpers to display,
 * match, email and search cards. displayNumber chooses the number shown, and matchesQuery and
 * toString build on it. email and search each send an authenticated POST under getModelBaseURL()
 * and hand the parsed reply straight to the caller's handler.
 */
package com.torrovik.manager.service;

import java.util.ArrayList;
import java.util.Date;

public class GiftCard extends ServiceModel {

    /**
     * One entry in a card's history: amount, date, type code with its display label, a price label
     * and the related order.
     */
    public static class GiftCardTransaction extends ServiceObject {

        public Integer idGiftCardTransaction;

        public Date date;

        public Integer type;
        public String typeLabel;

        public String priceLabel;
        public Double amount;
        public Order order;

    }

    public Integer idGiftCard;
    public String number;
    public String customNumber;
    public Date expiryDate;
    public Boolean expires;
    public Double balance;

    @ServiceObjectJsonIgnore
    public String balanceLabel;

    public String QRCodeURL;

    public Integer idCustomer;

    @ServiceObjectJsonIgnore
    public Customer customer;

    @ServiceObjectJsonIgnore
    public Order order;

    @ServiceObjectJsonIgnore
    public ArrayList<GiftCardTransaction> transactions;

    @ServiceObjectJsonIgnore
    public Boolean isValid;

    @ServiceObjectJsonIgnore
    public Boolean isPaid;

    /**
     * Uses customNumber when it is non-empty and falls back to number otherwise; customNumber ""
     * with number "1001" gives "1001".
     */
    public String displayNumber() {
        return (customNumber != null && customNumber.length() > 0) ? customNumber : number;
    }

    /**
     * Case-sensitive substring match on the shown number or, when a customer is attached, on its
     * displayName. query must be non-null, and so must displayName when a customer is set.
     */
    public boolean matchesQuery(String query) {
        return displayNumber().contains(query) || (customer != null && customer.displayName.contains(query));
    }

    @Override
    public String toString() {
        // For example, number "1001" with balanceLabel "$5.00" gives "1001 ($5.00)", and a null
        // label prints as "null".
        return displayNumber() + " (" + balanceLabel + ")";
    }

    public void email(final String fromName, final String body, final String toName, final String toEmail, final ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        // Copies the id when email is called, so the request sends that id even if the field
        // changes before the task builds the request.
        final Integer idGiftCard = this.idGiftCard;
        new ServiceTask<>(new ServiceTaskHandler<ServiceResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost p = new Auth.HttpPost(getModelBaseURL() + "/email");
                p.addPostParam("id", idGiftCard.toString());
                p.addPostParam("fromName", fromName);
                p.addPostParam("body", body);
                p.addPostParam("toName", toName);
                p.addPostParam("toEmail", toEmail);
                return p;
            }

            @Override
            public ServiceResponse getResponse(ServiceTask.HttpResponse httpResponse) {
                return new ServiceResponse(httpResponse);
            }
        }, new ServiceTaskResponseHandler<ServiceResponse>() {
            @Override
            public void onTaskCompleted(ServiceResponse response) {
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e) {
                responseHandler.onError(e);
            }
        }).executeOnExecutor(getExecutor());
    }

    /**
     * Sends the query as a POST parameter and parses the reply as a list of GiftCard objects.
     */
    public void search(final String query, final ServiceTaskResponseHandler<ServiceListResponse<GiftCard>> responseHandler) {
        new ServiceTask<>(new ServiceTaskHandler<ServiceListResponse<GiftCard>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost p = new Auth.HttpPost(getModelBaseURL() + "/search");
                p.addPostParam("query", query);
                return p;
            }

            @Override
            public ServiceListResponse<GiftCard> getResponse(ServiceTask.HttpResponse httpResponse) {
                ServiceListResponse<GiftCard> r = new ServiceListResponse<>(httpResponse, GiftCard.class);
                return r;
            }
        }, new ServiceTaskResponseHandler<ServiceListResponse<GiftCard>>() {
            @Override
            public void onTaskCompleted(ServiceListResponse<GiftCard> response) {
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception e) {
                responseHandler.onError(e);
            }
        }).executeOnExecutor(getExecutor());
    }

}

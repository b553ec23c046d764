/*
 * Data model for a pass owned by a customer, tracking remaining uses, price and expiry, plus
 * display-only links and labels; toString joins the pass name and infoLabel.
 */
package com.torrovik.manager.service;

import java.util.ArrayList;
import java.util.Date;

public class CustomerPass extends ServiceModel {

    public static final String CustomerPassAddedNotification = "CustomerPassAddedNotification";
    public static final String CustomerPassUpdatedNotification = "CustomerPassUpdatedNotification";
    public static final String CustomerPassDeletedNotification = "CustomerPassDeletedNotification";

    public Integer idCustomerPass;
    public Integer idCustomer;
    public Integer idPass;
    public Integer usesRemaining;
    public Double price;
    public Date expiryDate;

    @ServiceObjectJsonIgnore
    public Customer customer;
    @ServiceObjectJsonIgnore
    public Pass pass;
    @ServiceObjectJsonIgnore
    public Order order;
    @ServiceObjectJsonIgnore
    public String priceLabel;
    @ServiceObjectJsonIgnore
    public Boolean isValid;
    @ServiceObjectJsonIgnore
    public Boolean isPaid;
    @ServiceObjectJsonIgnore
    public String infoLabel;
    @ServiceObjectJsonIgnore
    public Options options;
    @ServiceObjectJsonIgnore
    public ArrayList<Reservation> allReservations;

    /**
     * Needs pass to be non-null, since pass.name is read directly; a null infoLabel prints as the
     * text null.
     */
    @Override
    public String toString() {
        return this.pass.name + ": " + this.infoLabel;
    }

    /**
     * Holder for a list of passes, kept in the options field.
     */
    public static class Options extends ServiceObject {
        public ArrayList<Pass> passes;
    }
}

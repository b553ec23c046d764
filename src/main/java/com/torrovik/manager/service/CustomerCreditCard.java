/*
 * Describes a customer's stored card by its ids, last four digits and type. It defines the
 * notification names Customer posts when a card is added or deleted, plus processor code 0 named
 * for Stripe.
 */
package com.torrovik.manager.service;

public class CustomerCreditCard extends ServiceModel {

    public static final Integer PROCESSOR_STRIPE = 0;

    public static final String CustomerCreditCardAddedNotification = "CustomerCreditCardAddedNotification";
    public static final String CustomerCreditCardDeletedNotification = "CustomerCreditCardDeletedNotification";

    public Integer idCustomerCreditCard;
    public Integer idCustomer;
    public String cardLast4;
    public String cardType;
}

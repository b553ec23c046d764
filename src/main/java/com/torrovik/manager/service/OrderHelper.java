/*
 * Bundles credit and loyalty balances with their display labels, saved credit cards, gift cards,
 * categorised products and services, employees, discount, charge and payment items, taxes,
 * reservations and the currency symbol into one service object.
 */
package com.torrovik.manager.service;

import java.util.ArrayList;

public class OrderHelper extends ServiceObject {

    public Double creditBalance;
    public String creditBalanceLabel;
    public Double loyaltyPointBalanceInCurrency;
    public String loyaltyPointBalanceInCurrencyLabel;

    public ArrayList<CustomerCreditCard> creditCards;

    public ArrayList<GiftCard> giftCards;

    public ArrayList<Product.Categorised> products;
    public ArrayList<Service.Categorised> services;

    public ArrayList<Employee> employees;

    public ArrayList<OrderItem> discounts;

    public ArrayList<OrderItem> charges;

    public ArrayList<OrderItem> payments;

    public ArrayList<Tax> taxes;

    public ArrayList<Reservation> reservations;

    public String currencySymbol;

}

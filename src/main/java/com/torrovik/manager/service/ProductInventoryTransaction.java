/*
 * Records one stock movement for a product: a type code, an amount and a date, with an optional
 * customer and order. addTypes and removeTypes build ordered code-to-label maps for the two
 * directions, and Adjustment and Other appear in both.
 */
package com.torrovik.manager.service;

import java.util.Date;
import java.util.LinkedHashMap;

public class ProductInventoryTransaction extends ServiceObject {

    public static final Integer TYPE_SALE = 0;
    public static final Integer TYPE_REFUND = 1;
    public static final Integer TYPE_ADD_STOCK = 2;
    public static final Integer TYPE_RETURN_STOCK = 3;
    public static final Integer TYPE_ADJUSTMENT = 4;
    public static final Integer TYPE_WRITEOFF = 5;
    public static final Integer TYPE_DAMAGED = 6;
    public static final Integer TYPE_OUT_OF_DATE = 7;
    public static final Integer TYPE_OTHER = 8;

    /**
     * ACTION_ADD and ACTION_REMOVE reuse the values 0 and 1 of TYPE_SALE and TYPE_REFUND, so a
     * direction and a type code cannot be told apart by value alone.
     */
    public static final Integer ACTION_ADD = TYPE_SALE;
    public static final Integer ACTION_REMOVE = TYPE_REFUND;

    public Integer idProductInventoryTransaction;

    public Integer type;
    public Integer amount;
    public Date   date;

    @ServiceObjectJsonIgnore
    public Customer customer;

    @ServiceObjectJsonIgnore
    public Order order;

    @ServiceObjectJsonIgnore
    public String infoLabel;

    /**
     * LinkedHashMap keeps insertion order, so labels come out in the listed order; each call
     * builds a fresh map, so changing one result does not affect later calls.
     */
    public static LinkedHashMap<Integer, String> addTypes() {
        LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
        map.put(TYPE_REFUND, "Refund");
        map.put(TYPE_ADD_STOCK, "Add Stock");
        map.put(TYPE_ADJUSTMENT, "Adjustment");
        map.put(TYPE_OTHER, "Other");
        return map;
    }

    /**
     * Lists seven entries, from Sale (0) to Other (8); codes 1 and 2 do not appear.
     */
    public static LinkedHashMap<Integer, String> removeTypes() {
        LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
        map.put(TYPE_SALE, "Sale");
        map.put(TYPE_RETURN_STOCK, "Return Stock");
        map.put(TYPE_ADJUSTMENT, "Adjustment");
        map.put(TYPE_WRITEOFF, "Written Off");
        map.put(TYPE_DAMAGED, "Damaged");
        map.put(TYPE_OUT_OF_DATE, "Out of Date");
        map.put(TYPE_OTHER, "Other");

        return map;
    }
}

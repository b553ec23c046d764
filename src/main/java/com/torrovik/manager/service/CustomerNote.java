/*
 * Data model for a note linked to a customer through idCustomer, with a type of TYPE_NOTE or
 * TYPE_FORMULA, text content and a creation date; it adds nothing beyond ServiceModel.
 */
package com.torrovik.manager.service;

import java.util.Date;

public class CustomerNote extends ServiceModel {

    public static final String CustomerNoteAddedNotification = "CustomerNoteAddedNotification";
    public static final String CustomerNoteUpdatedNotification = "CustomerNoteUpdatedNotification";
    public static final String CustomerNoteDeletedNotification = "CustomerNoteDeletedNotification";

    public static final Integer TYPE_NOTE = 0;
    public static final Integer TYPE_FORMULA = 1;

    public Integer idCustomerNote;
    public Integer idCustomer;
    public Integer type;
    public String content;
    public Date created;
}

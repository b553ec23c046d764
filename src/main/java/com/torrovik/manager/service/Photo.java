/*
 * Holds a photo's owner type, customer id, image URLs, caption and gallery flag, plus the name of
 * its added notification.
 */
package com.torrovik.manager.service;

/**
 * Photo
 */
public class Photo extends ServiceModel {

    public static final int TYPE_CUSTOMER = 0;

    public static final String PhotoAddedNotification = "PhotoAddedNotification";

    public Integer idPhoto;

    public Integer type;

    public Integer idCustomer;

    public Images imageUrls;

    public String caption;
    public Boolean allowInGallery;
    public String createdLabel;
}

/*
 * Models a product with pricing, stock level and tax links, and adds two server calls. categorised
 * fetches products grouped by category, optionally only if changed since a date. adjustInventory
 * posts a stock change. On success it copies the returned product into this instance, posts
 * ProductUpdatedNotification, and then calls the caller's handler. matchesQuery gives a
 * case-insensitive search on the name.
 */
package com.torrovik.manager.service;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.NotificationCenter;

import java.util.ArrayList;
import java.util.Date;

/**
 * Product
 */
public class Product extends ServiceModel {

    public static final String ProductAddedNotification = "ProductAddedNotification";
    public static final String ProductUpdatedNotification = "ProductUpdatedNotification";
    public static final String ProductDeletedNotification = "ProductDeletedNotification";

    public Integer idProduct;
    public Integer idProductCategory;

    public String name;

    public Double price;

    public Double wholesalePrice;

    public Integer inventory;

    public String barcode;
    public String sku;

    public String information;

    public ArrayList<CustomField> customFields;
    
    public ArrayList<Integer> taxIDs;

    @ServiceObjectJsonIgnore
    public String priceLabel;

    @ServiceObjectJsonIgnore
    public String wholesalePriceLabel;

    @ServiceObjectJsonIgnore
    public ProductCategory category;

    @ServiceObjectJsonIgnore
    public Images images;

    @ServiceObjectJsonIgnore
    public Options options;

    public Boolean loyaltyEnabled;

    @ServiceObjectJsonIgnore
    public ArrayList<ProductInventoryTransaction> inventoryTransactions;

    /**
     * Matches substrings of name only, and query must be non-null. An empty query matches every
     * product that has a name; a null name never matches.
     */
    public Boolean matchesQuery(String query) {
        String lowercase = query.toLowerCase();

        if (name != null && name.toLowerCase().contains(lowercase)) return true;

        return false;
    }

    public String toString() {
        return name;
    }

    public static class Options extends ServiceObject {
        public ArrayList<ProductCategory> productCategories;
        public ArrayList<Tax> taxes;
    }

    /**
     * Pairs one category with its products and is the item type of the categorised list response.
     */
    public static class Categorised extends ServiceObject {
        public ProductCategory category;
        public ArrayList<Product> products;
    }

    public void categorised(ServiceTaskResponseHandler<ServiceListResponse<Product.Categorised>> responseHandler) {
        categorised(null, responseHandler);
    }

    /**
     * The date is sent as an if-modified-since header, formatted by DateUtils, only when non-null;
     * the one-argument overload passes null and so sends no header.
     */
    public void categorised(final Date ifModifiedSince, ServiceTaskResponseHandler<ServiceListResponse<Product.Categorised>> responseHandler) {
        new ServiceTask<ServiceListResponse<Product.Categorised>>(new ServiceTaskHandler<ServiceListResponse<Product.Categorised>>() {
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpGet get = new Auth.HttpGet(getModelBaseURL() + "/categorised");
                if (ifModifiedSince != null) get.setHeader("if-modified-since", DateUtils.formatHTTPDate(ifModifiedSince));
                return get;
            }
            public ServiceListResponse<Product.Categorised> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceListResponse<Categorised>(response, Categorised.class);
            }
        }, responseHandler).executeOnExecutor(getExecutor());
    }

    public void adjustInventory(final Integer adjustment, final Integer type, final String otherLabel, final ServiceTaskResponseHandler<ServiceGetResponse<Product>> responseHandler) {
        // Copies idProduct now, so the request targets the product id as it was at call time even
        // if the field changes before the task builds its request.
        final Integer productId = idProduct;
        new ServiceTask<ServiceGetResponse<Product>>(new ServiceTaskHandler<ServiceGetResponse<Product>>() {
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpPost post = new Auth.HttpPost(getModelBaseURL() + "/adjustInventory?id=" + String.valueOf(productId));
                // adjustment and type must be non-null, since toString is called on each of them.
                post.addPostParam("adjustment", adjustment.toString());
                post.addPostParam("type", type.toString());
                post.addPostParam("otherLabel", otherLabel);
                return post;
            }
            public ServiceGetResponse<Product> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceGetResponse<Product>(response, Product.class);
            }

        }, new ServiceTaskResponseHandler<ServiceGetResponse<Product>>() {
            public void onTaskCompleted(ServiceGetResponse<Product> response) {
                // Refreshes this instance from the server's copy before notifying listeners and
                // before the caller's handler runs, so both see the updated values on this object.
                fromServiceObject(response.item);
                NotificationCenter.getInstance().postNotification(ProductUpdatedNotification, response.item);
                responseHandler.onTaskCompleted(response);
            }
            // An error skips the refresh and the notification and goes straight to the caller.
            public void onError(Exception error) {
                responseHandler.onError(error);
            }
        }).executeOnExecutor(getExecutor());
    }
}

/*
 * Collects the page responses of a list request in the order they are added, and merges them by
 * joining every page's items into one list and every page's deleted IDs into another. The
 * accessors read the stored pages by position.
 */
package com.torrovik.manager.service;

import java.util.ArrayList;

/**
 * This class is used to return a resultset representation for a lot of service list responses
 */
public class ServiceMultiListResponse<Type> {
    protected ArrayList<ServiceListResponse<Type>> mResponses = new ArrayList<ServiceListResponse<Type>>();

    public void addResponse (ServiceListResponse<Type> response) {
        mResponses.add(response);
    }

    public Integer responseCount () {
        return mResponses.size();
    }

    /**
     * Throws IndexOutOfBoundsException when no response has been added. getLastResponse and
     * getResponse do the same on an empty list, or for an index outside 0 to responseCount() - 1.
     */
    public ServiceListResponse<Type> getFirstResponse () {
        return mResponses.get(0);
    }

    public ServiceListResponse<Type> getLastResponse () {
        return mResponses.get(mResponses.size() - 1);
    }

    public ServiceListResponse<Type> getResponse (Integer index) {
        return mResponses.get(index);
    }

    public ArrayList<Type> getAllItems () {
        ArrayList<Type> masterItemList = new ArrayList<Type>();
        for (ServiceListResponse<Type> response : mResponses) {
            masterItemList.addAll(response.items);
        }
        return masterItemList;
    }

    public ArrayList<Integer> getAllDeletedItems () {
        ArrayList<Integer> masterDeletedItemList = new ArrayList<Integer>();
        for (ServiceListResponse<Type> response : mResponses) {
            // A page whose deleted list is null or empty adds nothing. For example, pages with [4]
            // and [7, 9] give [4, 7, 9].
            if (response.deleted != null && response.deleted.size() > 0) {
                masterDeletedItemList.addAll(response.deleted);
            }
        }
        return masterDeletedItemList;
    }
    
}

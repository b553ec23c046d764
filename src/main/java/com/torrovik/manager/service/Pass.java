/*
 * Represents a sellable pass: a priced set of uses of listed services that may expire a number of
 * days after purchase. getExpires and getLimitedUse treat zero as unlimited, and Options carries
 * the services and taxes available as choices.
 */
package com.torrovik.manager.service;

import java.util.ArrayList;

/**
 * Pass
 */
public class Pass extends ServiceModel {
        
    public Integer idPass;
    
    public String name;
    public String information;
    
    public Double price;
    
    public Integer numberOfUses;
    
    public Boolean allowInternet;
    
    public Integer expiryDays;

    public Boolean enabled;
    
    public ArrayList<Integer> taxIDs;
    public ArrayList<Integer> serviceIDs;

    @ServiceObjectJsonIgnore
    public Options options;
    
    @ServiceObjectJsonIgnore
    public String priceLabel;
    
    /**
     * expiryDays must be non-null; a value of 0 or less means the pass never expires.
     */
    public Boolean getExpires() {
    	return (expiryDays > 0);
    }
    
    /**
     * numberOfUses must be non-null; 0 or less means unlimited uses.
     */
    public Boolean getLimitedUse() {
    	return (numberOfUses > 0);
    }
    
    public String toString() {
    	return name;
    }
    
    //options
    public static class Options extends ServiceObject {
        public ArrayList<Service> services;
        public ArrayList<Tax> taxes;
    }
}

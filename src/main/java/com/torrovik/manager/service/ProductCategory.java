/*
 * Holds a product category's id, name and information, and shows as its name.
 */
package com.torrovik.manager.service;

/**
 * ProductCategory
 * 
 */
public class ProductCategory extends ServiceModel {

	public Integer idProductCategory;
	
	public String name;
	
	public String information;
    
    public String toString() {
        return name;
    }
}

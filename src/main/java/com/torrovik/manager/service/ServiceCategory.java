/*
 * Service category model; toString returns the name, so null when none is set.
 */
package com.torrovik.manager.service;

public class ServiceCategory extends ServiceModel {
    public Integer idServiceCategory;
    public String name;
    public String information;

    @Override
    public String toString() {
        return this.name;
    }
}

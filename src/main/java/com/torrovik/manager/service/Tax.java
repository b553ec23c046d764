package com.torrovik.manager.service;

/**
 * A tax rate. amountLabel is the server's display text for amount.
 */
public class Tax extends ServiceModel {
    public Integer idTax;
    public String name;
    public Double amount;
    public Boolean includeByDefault;

    @ServiceObjectJsonIgnore
    public String amountLabel;

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the Square Point of Sale SDK (com.squareup.sdk:point-of-sale-sdk), which no registry
// reachable here serves.
package com.squareup.sdk.pos;

public enum CurrencyCode { AUD, CAD, EUR, GBP, JPY, USD }

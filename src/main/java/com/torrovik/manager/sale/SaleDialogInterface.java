/*
 * Contract for passing an order helper and an order into a sale dialog and reading them back.
 */
package com.torrovik.manager.sale;

import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;

public interface SaleDialogInterface {
    void setOrderHelper(OrderHelper orderHelper);
    OrderHelper getOrderHelper();

    void setOrder(Order order);
    Order getOrder();
}

/*
 * Events that a sale editor reports to its host: the order being updated, edit mode being
 * switched, the order helper finishing loading, and each kind of line (service, reservation,
 * product, charge, discount, payment) being added.
 */
package com.torrovik.manager.sale;

import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.Service;

public interface SaleEditCallbacks {
    public void onOrderUpdated(Order order);
    /**
     * Takes a boxed Boolean carrying the new editing state.
     */
    public void onIsEditingChanged(Boolean isEditing);
    public void onOrderHelperLoaded(OrderHelper orderHelper);
    public void onServiceAdded(Service service);
    public void onReservationAdded(Reservation reservation);
    public void onProductAdded(Product product);
    public void onChargeAdded(OrderItem.Charge charge);
    public void onDiscountAdded(OrderItem.Discount discount);
    public void onPaymentAdded(OrderItem.Payment payment);
}

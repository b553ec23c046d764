/*
 * Base for the sale dialogs: it holds the order helper and order given by the caller. Subclasses
 * read mOrderHelper while building their lists, so it has to be set before the dialog is created.
 */
package com.torrovik.manager.sale;

import androidx.fragment.app.DialogFragment;

import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;

public class SaleDialog extends DialogFragment implements SaleDialogInterface {
    /**
     * Null until setOrderHelper is called; the subclasses check for null and then show an empty
     * list.
     */
    protected OrderHelper mOrderHelper;
    protected Order mOrder;

    @Override
    public void setOrderHelper(OrderHelper orderHelper) {
        mOrderHelper = orderHelper;
    }

    @Override
    public OrderHelper getOrderHelper() {
        return mOrderHelper;
    }

    @Override
    public void setOrder(Order order) { mOrder = order; };

    @Override
    public Order getOrder() { return mOrder; };
}

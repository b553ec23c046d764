/*
 * Adds an order and an order helper, set by callers through the two setters, as protected fields
 * that subclasses of this grouped table dialog read.
 */
package com.torrovik.manager.sale;

import com.torrovik.manager.GroupedTableDialog;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;

public class SaleTableDialog extends GroupedTableDialog {
	protected Order mOrder;
	protected OrderHelper mOrderHelper;
	
	public void setOrderHelper(OrderHelper orderHelper) {
		this.mOrderHelper = orderHelper;
	}
	
	public void setOrder(Order order) {
		this.mOrder = order;
	}
}

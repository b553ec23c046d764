/*
 * Shows one sales order as a sectioned table and sends every edit action to the hosting
 * SaleEditActivity. The order arrives as a serialized fragment argument. When it is not yet
 * saturated, or a refresh is forced, it is fetched in full from the service. Results from loading
 * or from a barcode scan go to the activity's onOrderUpdated. The table is rebuilt from scratch by
 * loadOrderTable each time the order or the edit mode changes. The edit mode lives in the activity
 * and is read through isEditing. It switches the floating buttons and gates the tap handlers and
 * the long-press item menu.
 */
package com.torrovik.manager.sale;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.SectionItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItemHandler;
import com.torrovik.manager.NumberUtils;
import com.torrovik.manager.R;
import com.torrovik.manager.customer.CustomerDetailActivity;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.OrderItem.Charge;
import com.torrovik.manager.service.OrderItem.Discount;
import com.torrovik.manager.service.OrderItem.Payment;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.shamanland.fab.FloatingActionButton;

public class SaleEditFragment extends GroupedTableFragment implements SaleEditCallbacks {
    /**
     * Tag passed to ServiceException.handle so request errors from this screen are reported under
     * one name.
     */
    private static final String TAG = "Torrovik::" + SaleEditFragment.class.getSimpleName();    
    
    public static final String ARG_ORDER = "order";
    public static final String ARG_EDIT_ON_OPEN = "editOnOpen";
    public static final String ARG_ADD_PAYMENT_ON_OPEN = "addPaymentOnOpen";

    /**
     * Current order, replaced wholesale on each update. It stays null when the arguments carry no
     * ARG_ORDER, and then loadOrder does nothing and the table stays empty.
     */
    private Order mOrder;

    private boolean mEditOnOpen;
    private boolean mAddPaymentOnOpen;
    
    FloatingActionButton mAddButton;
    FloatingActionButton mEditButton;

    /**
     * Written to the saved state only while it holds a real position, never INVALID_POSITION.
     */
    private int mActivatedPosition = AdapterView.INVALID_POSITION;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    public interface Callbacks {
        void onItemSelected(String id);
    }

    public SaleEditFragment() {
    	super();
    }

    /**
     * Swipe-to-refresh passes true so the order is fetched again even when already saturated; both
     * request outcomes call endRefresh to stop the spinner.
     */
    public void onRefresh() {
        loadOrder(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keeping the instance across configuration changes keeps mOrder and avoids decoding the
        // argument again.
        this.setRetainInstance(true);
        setSwipeRefreshEnabled(true);              
        
        // Arguments are required here, since containsKey is called on them directly; without
        // ARG_ORDER the fields keep their defaults.
        Bundle args = getArguments();
        if (args.containsKey(ARG_ORDER)) {
            mOrder = (Order) args.getSerializable(ARG_ORDER);  
            mEditOnOpen = args.getBoolean(ARG_EDIT_ON_OPEN, false);
            mAddPaymentOnOpen = args.getBoolean(ARG_ADD_PAYMENT_ON_OPEN, false);
        }  
        
        setSeparatorsEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sale_edit, container, false);
               
        
        mAddButton = (FloatingActionButton) view.findViewById(R.id.action_add);
        mAddButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The add menu pops up anchored to the tapped button and is rebuilt from the menu
				// resource on every tap.
				PopupMenu popup = new PopupMenu(getActivity(), v);
	            MenuInflater inflater = popup.getMenuInflater();
	            inflater.inflate(R.menu.edit_sale_add, popup.getMenu());
	            	
	            // The request-payment entry is removed only when auth info and its location are
	            // both present and the location has no online payment processor; if either is
	            // missing the entry stays.
	            Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
	            if (authInfo != null && authInfo.location != null && authInfo.location.onlinePaymentProcessor == false) {
	            	popup.getMenu().removeItem(R.id.action_request_payment);
	            }
	            	
	            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	                @Override
	                public boolean onMenuItemClick(MenuItem item) {
	                    // Choices are handed to the activity's options handler, so the popup ids
	                    // are handled there like toolbar items. The host must be a
	                    // SaleEditActivity or this cast fails.
	                    SaleEditActivity activity = (SaleEditActivity) getActivity();
	                    activity.onOptionsItemSelected(item);
	                    return true;
	                }
	            });
	            popup.show();
			}
		});
        
        mEditButton = (FloatingActionButton) view.findViewById(R.id.action_edit);
        mEditButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The edit button does no work itself; opening the sale for editing is left to the
				// activity.
				SaleEditActivity activity = (SaleEditActivity) getActivity();
				activity.openSale();
			}
		});
        
        return view;
    }
    
    /**
     * Edit state is owned by the activity and read on each call. It needs an attached
     * SaleEditActivity, because getActivity is null after detaching.
     */
    private boolean isEditing() {
    	return ((SaleEditActivity) getActivity()).getIsEditing();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Pairs with the registration in onStart, so scans reach this fragment only between start
        // and stop.
        PrinterManager.getSharedManager().removeBarcodeReaderCallback(this);
    }
    
    public void addProductForBarcode(String barcode) {
    	// A modal, non-cancelable dialog covers the screen until the server answers.
    	final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Adding product", false);
        mOrder.addProductWithBarcode(barcode, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
        	public void onTaskCompleted(ServiceGetResponse<Order> response) {
        		// The activity is null if the fragment was detached before the answer came. The
        		// update is then dropped, but the dialog is still dismissed.
        		SaleEditActivity activity = (SaleEditActivity) getActivity();
        		if (activity != null) activity.onOrderUpdated(response.item);
        		progressDialog.dismiss();
            }
            public void onError(Exception e) {
            	progressDialog.dismiss();
            	ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }
    
    // SaleEditCallbacks
    
    public void onOrderUpdated(Order order) {
    	// The new order replaces the old one and the whole table is rebuilt from it.
    	mOrder = order;
    	loadOrderTable(); 
    }
        
    public void onOrderHelperLoaded(OrderHelper orderHelper) { }
    
    public void onIsEditingChanged(Boolean isEditing) {
    	// Edit mode shows the add button and hides the edit button, and normal mode does the
    	// reverse. The table is rebuilt because the tip row and the tap handlers depend on
    	// isEditing.
    	if (isEditing) {
    		mAddButton.setVisibility(View.VISIBLE);
    		mEditButton.setVisibility(View.GONE);
    	}
    	else {
    		mAddButton.setVisibility(View.GONE);
    		mEditButton.setVisibility(View.VISIBLE);
    	}
    	
    	loadOrderTable(); 
    }
    
    /**
     * These add notifications are ignored here. In this class the table changes only through
     * onOrderUpdated, onIsEditingChanged and loadOrder.
     */
    public void onServiceAdded(Service service) { }
    public void onProductAdded(Product product) { }
    public void onChargeAdded(Charge charge) { }
    public void onDiscountAdded(Discount discount) { }
    public void onReservationAdded(Reservation reservation) { }   
    public void onPaymentAdded(Payment payment) { }    

// HTTP Requests    
            
            
    public void loadOrder(Boolean reload) {
    	// With no order there is nothing to fetch or draw.
    	if (mOrder == null) return;
    	
    	// A saturated order is drawn from the data already held, with no request, unless a reload
    	// is forced. The isAdded check skips drawing when the fragment is not attached.
    	if (mOrder.saturated && !reload) {
	    	if (isAdded()) {
	        	loadOrderTable();
	       	}
    	}
    	else {
	    	// Otherwise the full order is fetched behind a modal dialog. This is both the first
	    	// load of an unsaturated order and the forced refresh.
	    	final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading", false);
	        mOrder.saturate(new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
	        	public void onTaskCompleted(ServiceGetResponse<Order> response) {
	        		SaleEditActivity activity = (SaleEditActivity) getActivity();
	        		// The loaded order goes to the activity first, then the dialog and the refresh
	        		// spinner are stopped, and the table is redrawn only if still attached.
	        		if (activity != null) activity.onOrderUpdated(response.item);
	        		progressDialog.dismiss(); 
	        		endRefresh();
	        		if (isAdded()) {
		            	loadOrderTable();
		           	}
	            }
	            public void onError(Exception e) {
	            	progressDialog.dismiss();
	            	endRefresh();
	            	ServiceException.handle(TAG, getActivity(), e);
	            }
	        });
	    }
    }    
    
// Table View    
    
    private String formatCurrency(Double amount) {
    	// Falls back to an empty symbol when the order or its data is missing, so amounts still
    	// format, just without a currency sign.
    	String currencySymbol = (mOrder != null && mOrder.data != null) ? mOrder.data.currencySymbol : "";
    	return NumberUtils.formatCurrency(amount, currencySymbol);
    }
    
    public void loadOrderTable() {
        // Every rebuild starts from an empty table so rows are never duplicated across updates.
        removeAllItems();
       
        // One handler is shared by the editable info rows. Taps open the sale details dialog only
        // in edit mode and are ignored otherwise.
        TableItemHandler editInfoHandler = new TableItemHandler() {
            public void onSelected(TableItem item) {
                if (isEditing()) {
                	SaleEditActivity activity = (SaleEditActivity) getActivity();
                	activity.editSaleDetailsDialog();
                }
            }
        };
        
        if (mOrder != null) {
        	
// Info        	
            addItem(new SectionItem("Info"));
            addItem(new TableItem<String>(TableItem.Style.Value2, "Number", mOrder.orderNumber));
            
            if (mOrder.customer != null) {
        		addItem(new TableItem<String>(TableItem.Style.Value2, "Customer", mOrder.customer.displayName, 
                		new TableItemHandler() {
                    public void onSelected(TableItem item) {
                    	// Access is refused only when permissions exist and allowAccess is false;
                    	// missing permissions let the customer detail open.
                    	if (mOrder.customer.permissions != null && mOrder.customer.permissions.allowAccess == false) {
                    		Toast.makeText(getActivity(), "You don't have access.", Toast.LENGTH_SHORT).show();
                    	}
                    	else {
	                        Intent intent = new Intent(getActivity(), CustomerDetailActivity.class);
	                        intent.putExtra("customer", mOrder.customer);
	                        startActivity(intent);
                    	}
                    }
                }));
        	}
        	
        	if (mOrder.employee != null) {
        		addItem(new TableItem<String>(TableItem.Style.Value2, "Employee", mOrder.employee.displayName, null, editInfoHandler));
        	}
            
            addItem(new TableItem<String>(TableItem.Style.Value2, "Date", mOrder.dateLabel, null, editInfoHandler));
           	addItem(new TableItem<String>(TableItem.Style.Value2, "Total", mOrder.priceLabel));
            
        	// The status row has an empty value and coloured labels instead. For example, a closed
        	// and paid order gets "Closed" and "Paid", both in the paid colour, while an open
        	// unpaid one gets only "Open".
        	TableItem statusItem = new TableItem<String>(TableItem.Style.Value2, "Status", "", null, editInfoHandler);
        	if (mOrder.closed) {
        		statusItem.addLabel("Closed", GraphicsUtils.getColor(R.color.paid));
        	}
        	else {
        		statusItem.addLabel("Open", GraphicsUtils.getColor(R.color.bootstrapWarning));
        	}
            if (mOrder.isPaid) {
        		statusItem.addLabel("Paid", GraphicsUtils.getColor(R.color.paid));
            }
           	addItem(statusItem);
            
            addItem(new TableItem<String>(TableItem.Style.Value2, "Notes", mOrder.notes, null, editInfoHandler));
            
// Custom Fields            
            
            if (mOrder.customFields != null && mOrder.customFields.size() > 0) {
	            addItem(new SectionItem("Custom Fields"));
	            for (CustomField customField : mOrder.customFields) {
		            addItem(new TableItem<String>(TableItem.Style.Value2, customField.name, customField.valueLabel, null, editInfoHandler));
	            }
            }
            
// Items
            
            if (mOrder.data != null) {
            	if (mOrder.data.items.reservations != null && mOrder.data.items.reservations.size() > 0) {
                    addItem(new SectionItem("Reservations"));
                	for (OrderItem orderItem : mOrder.data.items.reservations) {
                		// Only the square image URL is used; rows without one get a null image.
                		String image = (orderItem.images != null && orderItem.images.square != null) ? orderItem.images.square : null;
                		// Reservation rows carry a handler that does nothing on tap, while the
                		// other item rows pass null. Every item row keeps its OrderItem as
                		// userInfo for the long-press menu.
                		TableItem tableItem = addItem(new TableItem<OrderItem>(TableItem.Style.Value1, orderItem.displayLabel, orderItem.priceLabel, 
                				image, orderItem, new TableItemHandler() {
   	               	        public void onSelected(TableItem item) { }
   	           	        }));
                		// An employee label is added only when the item's employee differs from
                		// the order's, compared with equals. Items sold by the order's own
                		// employee stay unlabelled.
                		if (orderItem.employee != null && !orderItem.employee.equals(mOrder.employee)) {
                			tableItem.addLabel(orderItem.employee.displayName, GraphicsUtils.getColor(R.color.bootstrapSuccess));
                		}
                	}
            	}
            	
            	if (mOrder.data.items.products != null && mOrder.data.items.products.size() > 0) {
            		addItem(new SectionItem("Products"));
                	for (OrderItem orderItem : mOrder.data.items.products) {
                		String image = (orderItem.images != null && orderItem.images.square != null) ? orderItem.images.square : null;
                		TableItem tableItem = addItem(new TableItem<OrderItem>(TableItem.Style.Value1, orderItem.displayLabel, orderItem.priceLabel, image, orderItem, null));
                		if (orderItem.employee != null && !orderItem.employee.equals(mOrder.employee)) {
                			tableItem.addLabel(orderItem.employee.displayName, GraphicsUtils.getColor(R.color.bootstrapSuccess));
                		}
                	}
            	}
            	if (mOrder.data.items.charges != null && mOrder.data.items.charges.size() > 0) {
                    addItem(new SectionItem("Charges"));
                	for (OrderItem orderItem : mOrder.data.items.charges) {
                		TableItem tableItem = addItem(new TableItem<OrderItem>(TableItem.Style.Value1, orderItem.displayLabel, orderItem.priceLabel, orderItem, null));
                		if (orderItem.employee != null && !orderItem.employee.equals(mOrder.employee)) {
                			tableItem.addLabel(orderItem.employee.displayName, GraphicsUtils.getColor(R.color.bootstrapSuccess));
                		}
                	}
            	}
            	if (mOrder.data.items.discounts != null && mOrder.data.items.discounts.size() > 0) {
                    addItem(new SectionItem("Discounts"));
                	for (OrderItem orderItem : mOrder.data.items.discounts) {
                		// Discount rows get no employee label, unlike reservations, products and
                		// charges.
                		addItem(new TableItem<OrderItem>(TableItem.Style.Value1, orderItem.displayLabel, orderItem.priceLabel, orderItem, null));
                	}
            	}
            	if (mOrder.data.items.payments != null && mOrder.data.items.payments.size() > 0) {
                    addItem(new SectionItem("Payments"));
                	for (OrderItem orderItem : mOrder.data.items.payments) {
                		TableItem tableItem = new TableItem<OrderItem>(TableItem.Style.Value1, orderItem.displayLabel, orderItem.priceLabel, orderItem, null);
                        // Refund payments are marked with a red "Refund" label so they stand apart
                        // from ordinary payments.
                        if (orderItem.refund) {
                        	tableItem.addLabel("Refund", GraphicsUtils.getColor(R.color.bootstrapDanger));
                        }
                		
                		addItem(tableItem);
                	}
            	}
            	
// Totals
            	
             	if (mOrder.data.totals != null) {
            		addItem(new SectionItem("Totals"));
            		addItem(new TableItem<String>(TableItem.Style.Value1, "Subtotal", formatCurrency(mOrder.data.totals.subtotal)));
            		// Charges and discounts rows appear only when their totals are above zero;
            		// subtotal, total and payments always appear.
            		if (mOrder.data.totals.charges > 0)
            			addItem(new TableItem<String>(TableItem.Style.Value1, "Charges", formatCurrency(mOrder.data.totals.charges)));
            		if (mOrder.data.totals.discounts > 0)
            			addItem(new TableItem<String>(TableItem.Style.Value1, "Discounts", formatCurrency(mOrder.data.totals.discounts)));
                    if (mOrder.data.taxTotals != null && mOrder.data.taxTotals.size() > 0) {
                		// One row per tax, named after the tax, between the discounts and the
                		// total.
                		for (Order.Data.TaxTotal taxTotal : mOrder.data.taxTotals) {
                			addItem(new TableItem<String>(TableItem.Style.Value1, taxTotal.tax.name, formatCurrency(taxTotal.total)));
                		}
                	}
                	addItem(new TableItem<String>(TableItem.Style.Value1, "Total", formatCurrency(mOrder.data.totals.total)));
                	
                	// The tip row appears when a tip exists, or always in edit mode so a tip can
                	// be added by tapping it.
                	if (mOrder.data.totals.tip > 0 || isEditing()) {
                		// tip type 0: one tip for the whole order, 1: tips per employee
                		if (mOrder.tipType.equals(Order.TIP_TYPE_SINGLE)) {
                    		addItem(new TableItem<String>(TableItem.Style.Value1, "Tip", formatCurrency(mOrder.data.totals.tip), null, 
                    				new TableItemHandler() {
                            	public void onSelected(TableItem item) {
                                    if (isEditing()) {
                                    	SaleEditActivity activity = (SaleEditActivity) getActivity();
                                    	activity.editSaleTipDialog();
                                    }
                                }
                            }));
                    	}
                    	else if (mOrder.tipType.equals(Order.TIP_TYPE_PER_EMPLOYEE)) {
                    		Boolean tipAdded = false;
                    		// Each employee with a non-zero tip gets a row of its own. For
                    		// example, tips of 5.0 and 0.0 give a single "Tip (name)" row.
                    		// employeeTips must be non-null here.
                    		for (Order.EmployeeTip employeeTip : mOrder.data.employeeTips) {
                    			if (employeeTip.amount != null && employeeTip.amount != 0.0) {
                    				tipAdded = true;
                            		addItem(new TableItem<String>(TableItem.Style.Value1, "Tip" + " (" + employeeTip.employee.displayName + ")", 
                            				formatCurrency(employeeTip.amount), null, new TableItemHandler() {
                                    	public void onSelected(TableItem item) {
                                            if (isEditing()) {
                                            	SaleEditActivity activity = (SaleEditActivity) getActivity();
                                            	activity.editSaleTipDialog();
                                            }
                                        }
                                    }));
                    			}
                    		}
                    		// When no employee has a non-zero tip, one plain "Tip" row with the
                    		// order's tip total is shown, so edit mode still has a row to tap.
                    		if (!tipAdded) {
                        		addItem(new TableItem<String>(TableItem.Style.Value1, "Tip", formatCurrency(mOrder.data.totals.tip), null, 
                                		new TableItemHandler() {
                                	public void onSelected(TableItem item) {
                                        if (isEditing()) {
                                        	SaleEditActivity activity = (SaleEditActivity) getActivity();
                                        	activity.editSaleTipDialog();
                                        }
                                    }
                                }));
                    		}
                    	}
                	}
                	addItem(new TableItem<String>(TableItem.Style.Value1, "Payments", formatCurrency(mOrder.data.totals.payments)));
                	
                	// Remainder and loyalty rows appear only for positive values; loyalty points
                	// are shown as a plain number, not as currency.
                	if (mOrder.data.totals.remainder > 0)
                		addItem(new TableItem<String>(TableItem.Style.Value1, "Remainder", formatCurrency(mOrder.data.totals.remainder)));
                	
                	if (mOrder.data.totals.loyaltyPointsEarned > 0)
                		addItem(new TableItem<String>(TableItem.Style.Value1, "Loyalty", mOrder.data.totals.loyaltyPointsEarned.toString()));
            	}
            	
            	// The spacer is added last, so it sits below the final section and keeps the
            	// bottom rows clear of the floating buttons.
            	addItem(new BottomSpacerItem());
            }
        }
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The table is registered for long-press menus before the superclass setup runs.
        registerForContextMenu(getTable());
        
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        // Item menus are offered only in edit mode; a long press in normal mode shows nothing
        // extra.
        if (!isEditing()) return;
        
        AdapterContextMenuInfo adapterMenuInfo = (AdapterContextMenuInfo) menuInfo;
        int position = adapterMenuInfo.position;
        
        TableItem item = getGroupedTableAdapter().getItem(position);
        if (item == null) return;
        // Only rows whose userInfo is exactly an OrderItem get the menu. Info and total rows carry
        // String rows or no userInfo and are skipped.
        if (item.userInfo == null || item.userInfo.getClass() != OrderItem.class) return;
        
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.edit_sale_item, menu);
        
        OrderItem orderItem = (OrderItem) item.userInfo;
        
        MenuItem edit = menu.findItem(R.id.action_edit);
        MenuItem refund = menu.findItem(R.id.action_refund);
        MenuItem delete = menu.findItem(R.id.action_delete);
        
        // Each action is shown only when that item allows it, so one item may offer any mix of
        // edit, refund and delete.
        edit.setVisible(orderItem.editAllow());
        refund.setVisible(orderItem.canRefund);
        delete.setVisible(orderItem.canDelete);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
    	AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) menuItem.getMenuInfo();
    	// The row is looked up again from the menu position, since the menu item carries only
    	// adapter info.
    	TableItem item = getGroupedTableAdapter().getItem(menuInfo.position);

    	switch (menuItem.getItemId()) {
        // For delete and refund, an invalid row breaks out to the superclass handler. For edit it
        // returns true, consuming the selection.
        case R.id.action_delete:
        	if (item == null) break;
            if (item.userInfo == null || item.userInfo.getClass() != OrderItem.class) break;
        	((SaleEditActivity) getActivity()).deleteItemDialog((OrderItem) item.userInfo);
        	return true;
        case R.id.action_edit:
        	if (item == null) return true;
            if (item.userInfo == null || item.userInfo.getClass() != OrderItem.class) return true;
            // editAllow is checked again here, as in onCreateContextMenu, before the edit dialog
            // is opened.
            if (!((OrderItem) item.userInfo).editAllow()) return true;
        	((SaleEditActivity) getActivity()).editItemDialog((OrderItem) item.userInfo);
        	return true;        	
        case R.id.action_refund:
        	if (item == null) break;
            if (item.userInfo == null || item.userInfo.getClass() != OrderItem.class) break;
        	((SaleEditActivity) getActivity()).refundPaymentDialog((OrderItem) item.userInfo);
        	return true; 
        default:
            return super.onContextItemSelected(menuItem);
    	}
    	
		return super.onContextItemSelected(menuItem);         
    }
    
    @Override
	public void onStart() {
		super.onStart();
		
		// Registered under this fragment as the key, which onStop uses to remove it; each scanned
		// barcode adds a product to the order.
		PrinterManager.getSharedManager().addBarcodeReaderCallback(this, new PrinterManager.BarcodeReaderCallback() {
			public void onReadBarcode(String barcode) {
				addProductForBarcode(barcode);
			}
	    });
		
		// The buttons and table are first synced with the activity's current edit mode, then the
		// order is loaded, from held data when already saturated.
		onIsEditingChanged(isEditing());
        loadOrder(false);
	}    

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored for an invalid position, so a restore finds no key rather than the
        // invalid marker.
        if (mActivatedPosition != AdapterView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }
}

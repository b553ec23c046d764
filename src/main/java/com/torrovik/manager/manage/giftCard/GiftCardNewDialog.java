/*
 * Creates a gift card through a multi-step dialog made of an optional customer-picking tab and
 * then a confirmation form. Picking a customer stores it on the dialog, copies its id into the
 * gift card being built, and advances to the confirmation tab. The confirmation tab rebuilds its
 * form from that gift card each time it is entered. On the confirm action it writes the balance
 * and expiry back before asking the dialog to save. Both tab fragments reach the dialog by casting
 * their parent fragment, so they work only when hosted as its children.
 */
package com.torrovik.manager.manage.giftCard;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.torrovik.manager.FormFragment;
import com.torrovik.manager.FormView;
import com.torrovik.manager.MultiStepFragmentAdapter;
import com.torrovik.manager.R;
import com.torrovik.manager.customer.CustomerSelectorFragment;
import com.torrovik.manager.manage.SettingItemEditMultiStepDialog;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.GiftCard;

/**
 * A dialog used for creating gift cards. 
 */
public class GiftCardNewDialog extends SettingItemEditMultiStepDialog<GiftCard> {
	private Customer mSelectedCustomer;
	
	/**
	 * The customer must be non-null and mItem must already exist, since the customer's id is
	 * copied straight into it.
	 */
	public void setSelectedCustomer(Customer customer) {
		mSelectedCustomer = customer;
		mItem.idCustomer = mSelectedCustomer.idCustomer;
	}
	
	public Customer getSelectedCustomer() {
		return mSelectedCustomer;
	}
	/**
	 * Adds the customer tab when no customer is selected yet, then the confirmation tab.
	 */
	@Override
	public void loadTabs() {
		// A customer set before the tabs load skips the selection step, leaving confirmation as
		// the only tab.
		if(mSelectedCustomer == null) {
			addTab(new MultiStepFragmentAdapter.Tab("Customer", new GiftCardNewCustomerFragment()));
		}
		addTab(new MultiStepFragmentAdapter.Tab("Confirmation", new GiftCardNewConfirmationFragment()));
	}
	
	public void selectCustomer(Customer customer) {
		setSelectedCustomer(customer);
		
		moveToNextTab(true);
	}
	
	public static class GiftCardNewConfirmationFragment extends FormFragment implements MultiStepFragmentAdapter.TabFragmentListener<GiftCardNewDialog> {
		public void onPageEntered() {
			loadForm();
		}
		/**
		 * Rebuilds the form from the parent's gift card.
		 */
		@Override
		protected void loadForm() {
			// Cleared first because this runs on every page entry; without it the same fields
			// would be added again each time.
			clearAll();

			GiftCard giftCard = (GiftCard)getMultiStepParent().mItem;
			
			addHeader("Details");
			addField(new FormView.Field("balance", null, "Balance", FormView.Field.TYPE_NUMBER, giftCard.balance));
			addField(new FormView.Field("expiryDate", null, "Expiry Date", FormView.Field.TYPE_DATE, giftCard.expiryDate));
		}
		
		
		/**
		 * The field keys must match those added in loadForm.
		 */
		protected void populateItemFromForm() {
			GiftCard giftCard = (GiftCard)getMultiStepParent().mItem;
			giftCard.balance = getField("balance").getDoubleValue();
			giftCard.expiryDate = getField("expiryDate").getDateValue();
		}
		
		public void onStart() {
			super.onStart();

			getMultiStepParent().onTabFragmentStart(this);
		}
		/**
		 * Overridden getter
		 * @return parent fragment
		 */
		@Override
		public GiftCardNewDialog getMultiStepParent() {
			return (GiftCardNewDialog)getParentFragment();
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        inflater.inflate(R.menu.menu_confirm, menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
	        switch(item.getItemId()) {
	        	case R.id.action_confirm:
	        		// The form values are copied into the item first so the save sees the edited
	        		// balance and expiry.
	        		populateItemFromForm();
	        		getMultiStepParent().saveItem();
	        		break;
	        }
			
			return super.onOptionsItemSelected(item);
		}
	}
	
	public static class GiftCardNewCustomerFragment extends CustomerSelectorFragment implements MultiStepFragmentAdapter.TabFragmentListener<GiftCardNewDialog> {
		public void onPageEntered() {
			
		}
		
		public void onStart() {
			super.onStart();

			getMultiStepParent().onTabFragmentStart(this);
		}
		
		/**
		 * Overridden getter for parent
		 * @return parent fragment
		 */
		@Override
		public GiftCardNewDialog getMultiStepParent() {
			return (GiftCardNewDialog)getParentFragment();
		}
		/**
		 * Called when a customer is selected
		 * @param customer is selected customer
		 */
		public void onSelectedCustomer(Customer customer) {
			// Stores the customer on the dialog and moves on to the next tab, which is the
			// confirmation page.
			getMultiStepParent().selectCustomer(customer);
		}
	}
}

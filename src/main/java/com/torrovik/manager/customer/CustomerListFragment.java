package com.torrovik.manager.customer;

import android.app.Activity;

import com.torrovik.manager.service.Customer;

/**
 * A list fragment representing a list of Customers.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class CustomerListFragment extends CustomerSelectorFragment {

    private static final String TAG = "Torrovik::" + CustomerListFragment.class.getSimpleName();

    // Callbacks
    public interface Callbacks {
        void onItemSelected(Customer customer);
    }

    @Override
    public void onSelectedCustomer(Customer customer) {
        // Selections made while detached are dropped, because the callbacks are null then.
        if (mCallbacks != null) mCallbacks.onItemSelected(customer);
    }
    
    // Ivars
    private Callbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This drops the reference so the fragment does not hold the detached activity.
        mCallbacks = null;
    }

}

/*
 * Shows a customer selector inside a dialog with its own toolbar and hands the chosen customer to
 * the caller. onCreate creates or reuses a child CustomerSelectorFragment and forwards its
 * selection to the Callbacks given to show. onStart copies the child's options menu onto the
 * toolbar and sends menu clicks back to the child.
 */
package com.torrovik.manager.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.BaseDialog;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Customer;

public class CustomerSelectorDialog
        extends BaseDialog {

    public interface Callbacks {
        void onSelectedCustomer (Customer customer);
    }

    /**
     * Set only by show; while it is null, selections are dropped.
     */
    private Callbacks mCallbacks;

    CustomerSelectorFragment mCustomerSelectorFragment;

    Toolbar mToolbar;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_container_toolbar, container, false);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // After recreation the child manager already holds the selector in the container, so it is
        // reused instead of being added a second time.
        mCustomerSelectorFragment = (CustomerSelectorFragment)
                getChildFragmentManager().findFragmentById(R.id.container);
        boolean restored = mCustomerSelectorFragment != null;
        if (!restored) {
            mCustomerSelectorFragment = new CustomerSelectorFragment();
        }
        // The listener is set on new and reused selectors alike, so every selection passes through
        // the null check on mCallbacks.
        mCustomerSelectorFragment.setCallbacks(new CustomerSelectorFragment.Callbacks() {
            @Override
            public void onSelectedCustomer(Customer customer) {
                if (mCallbacks != null) {
                    mCallbacks.onSelectedCustomer(customer);
                }
            }
        });
        if (!restored) {
            getChildFragmentManager().beginTransaction().add(R.id.container,
                    mCustomerSelectorFragment).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mToolbar.setTitle("Select Customer");
        // Cleared first because onStart can run more than once, and each run inflates the child's
        // menu again.
        mToolbar.getMenu().clear();
        mCustomerSelectorFragment.onCreateOptionsMenu(mToolbar.getMenu(),
                mCustomerSelectorFragment.getActivity().getMenuInflater());
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                return mCustomerSelectorFragment.onOptionsItemSelected(item);
            }
        });
    }

    public void show (FragmentManager fragmentManager, String tag, Callbacks callbacks) {
        // Stored before showing so that any selection made in the dialog reaches these callbacks.
        mCallbacks = callbacks;
        super.show(fragmentManager, tag);
    }
}

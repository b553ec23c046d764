/*
 * Shows one customer's details as a read-only grouped table inside a CustomerDetailFragment, which
 * it relies on for permissions, editing and reloading. The customer arrives serialized in the
 * arguments and is read in onCreate. onViewCreated then builds the rows in a fixed order: info,
 * optional custom fields, notes, contact, address. Row handlers start other activities: an email
 * chooser, a notes screen, or a popup offering to dial or text a phone number. Pull-to-refresh
 * asks the parent to reload; this fragment does not fetch data itself.
 */
package com.torrovik.manager.customer;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.SectionItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItemHandler;
import com.torrovik.manager.R;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.Notifications;
import com.shamanland.fab.FloatingActionButton;

public class CustomerInfoFragment extends GroupedTableFragment {

    /**
     * Bundle key shared by newInstance and onCreate for the serialized customer.
     */
    private static final String ARG_CUSTOMER = "customer";

    // Ivars
    private Customer mCustomer;

    /**
     * Creating the fragment through this factory puts the customer in the arguments, so the
     * framework can restore it after recreating the fragment.
     */
    public static CustomerInfoFragment newInstance(Customer customer) {
        CustomerInfoFragment fragment = new CustomerInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CUSTOMER, customer);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Casts the parent, so this fragment must be hosted as a child of a CustomerDetailFragment or
     * a ClassCastException follows; the parent decides whether editing is allowed.
     */
    private boolean allowModify() {
        return ((CustomerDetailFragment)getParentFragment()).allowModify();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns on pull-to-refresh, which lands in onRefresh below.
        setSwipeRefreshEnabled(true);

        // If the fragment was built without arguments, mCustomer stays null and onViewCreated adds
        // no rows.
        if (getArguments() != null) {
            mCustomer = (Customer) getArguments().getSerializable(ARG_CUSTOMER);
        }
    }

    /**
     * Anchors a popup to the tapped row and offers call or SMS for the number. A null or empty
     * number shows nothing, so blank phone rows do nothing when tapped.
     */
    private void chooseMethodAndShowForTelephoneNumber(final String telephone, View view) {
        if (telephone != null && telephone.length() > 0) {

            PopupMenu menu;
            // The gravity-taking PopupMenu constructor exists only from KitKat, so older devices
            // use the default alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                menu = new PopupMenu(getActivity(), view, Gravity.RIGHT);
            } else {
                menu = new PopupMenu(getActivity(), view);
            }
            menu.getMenuInflater().inflate(R.menu.menu_phone_actions, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_phone_call) {

                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call. Trimming removes leading and trailing spaces before the
                        // number goes into the tel: URI.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", telephone.trim(), null));
                        startActivity(callIntent);
                    } else if (item.getItemId() == R.id.action_phone_sms) {

                        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", telephone.trim(), null));
                        startActivity(smsIntent);
                    }
                    // Returning true marks every item click as handled, including ids other than
                    // the two checked here.
                    return true;
                }
            });
            menu.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list_edit_action, container, false);

        FloatingActionButton button = (FloatingActionButton) view.findViewById(R.id.action_edit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerDetailFragment parent = (CustomerDetailFragment) getParentFragment();
                parent.editCustomer();
            }
        });
        // When the parent disallows changes, the edit button is removed from layout (GONE), not
        // just hidden.
        button.setVisibility(allowModify() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no customer, the table stays empty.
        if (mCustomer == null) return;

        addItem(new SectionItem("Info"));
        addItem(new TableItem<>(TableItem.Style.Value1, "First Name", mCustomer.firstName));
        addItem(new TableItem<>(TableItem.Style.Value1, "Last Name", mCustomer.lastName));
        addItem(new TableItem<>(TableItem.Style.Value1, "Company", mCustomer.company));
        addItem(new TableItem<>(TableItem.Style.Value1, "Date of Birth", mCustomer.dateOfBirthLabel));
        addItem(new TableItem<>(TableItem.Style.Value1, "Gender", mCustomer.genderLabel()));
        addItem(new TableItem<>(TableItem.Style.Value1, "Loyalty", mCustomer.loyaltyPointBalanceLabel));

        // The custom-fields section and its heading appear only when the list has at least one
        // field; each field becomes a name/value row.
        if (mCustomer.customFields != null && mCustomer.customFields.size() > 0) {
            addItem(new SectionItem("Custom Fields"));

            for (CustomField field : mCustomer.customFields) {
                addItem(new TableItem<>(TableItem.Style.Value1, field.name, field.valueLabel));
            }
        }

        addItem(new SectionItem("Notes"));
        addItem(new TableItem<>(TableItem.Style.Value1, "Notes", mCustomer.notes));

        // Shows the count of attached notes as the row value, so three notes display "3". Tapping
        // the row opens CustomerNotesActivity with the whole customer serialized under "customer".
        if (mCustomer.customerNotes != null) {
            addItem(new TableItem(TableItem.Style.Value1, "Other Notes / Formulas", "" + mCustomer.customerNotes.size(), null, new TableItemHandler() {
                @Override
                public void onSelected(TableItem item) {
                    Intent intent = new Intent(getActivity(), CustomerNotesActivity.class);
                    intent.putExtra("customer", mCustomer);
                    intent.putExtra("customer", mCustomer);
                    startActivity(intent);
                }
            }));
        }

        addItem(new SectionItem("Contact"));
        addItem(new TableItem<>(TableItem.Style.Value1, "Email", mCustomer.email, null, new TableItemHandler() {
            @Override
            public void onSelected(TableItem item) {
                // The message/rfc822 type limits the chooser to email apps. EXTRA_EMAIL expects a
                // String array, which is why the single address is wrapped.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mCustomer.email });
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
        }));
        addItem(new TableItem<>(TableItem.Style.Value1, "Mobile / Cell", mCustomer.phone, null, new TableItemHandler() {
            @Override
            public void onSelected(TableItem item) {
                // The row's view holder view anchors the popup, so the menu appears next to the
                // tapped row.
                chooseMethodAndShowForTelephoneNumber(mCustomer.phone, item.getViewHolder().itemView);
            }
        }));
        addItem(new TableItem<>(TableItem.Style.Value1, "Home Phone", mCustomer.homePhone, null, new TableItemHandler() {
            @Override
            public void onSelected(TableItem item) {
                chooseMethodAndShowForTelephoneNumber(mCustomer.homePhone, item.getViewHolder().itemView);
            }
        }));
        // The stored send type is turned into a display title here, not shown raw.
        addItem(new TableItem<>(TableItem.Style.Value1, "Notifications", Notifications.titleForSendType(mCustomer.sendNotifications)));

        addItem(new SectionItem("Address"));
        addItem(new TableItem<>(TableItem.Style.Value1, "Address", mCustomer.address));
        addItem(new TableItem<>(TableItem.Style.Value1, "Address 2", mCustomer.address2));
        addItem(new TableItem<>(TableItem.Style.Value1, "Suburb", mCustomer.suburb));
        addItem(new TableItem<>(TableItem.Style.Value1, "City", mCustomer.city));
        addItem(new TableItem<>(TableItem.Style.Value1, "Region", mCustomer.region));
        addItem(new TableItem<>(TableItem.Style.Value1, "Postcode", mCustomer.postcode));
        addItem(new TableItem<>(TableItem.Style.Value1, "Country", mCustomer.country));
        // Trailing spacer keeps the last address row clear of the bottom of the list.
        addItem(new BottomSpacerItem());
    }

    @Override
    public void onRefresh() {
        // The parent reloads the customer, passing true.
        CustomerDetailFragment parent = (CustomerDetailFragment) getParentFragment();
        parent.loadCustomer(true);
        // The refresh spinner stops as soon as the reload is requested, not when loading finishes.
        endRefresh();
    }
}

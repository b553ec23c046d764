/*
 * Shows one customer's gift cards, passes and saved credit cards as a three-section table, and
 * lets staff open, add or delete them. The lists are fetched once per fragment through
 * mCustomer.cardsPasses and cached in mCardsPasses. Each list is wrapped in a notification adapter
 * that accepts only models belonging to this customer and rebuilds the whole table on any change.
 * loadTable is the only place rows are made, always from the cached lists. Adding is handed to the
 * parent CustomerDetailFragment through a pop-up menu, and credit card rows get a long-press
 * delete with confirmation. The parent fragment must be a CustomerDetailFragment, because
 * allowModify and the add actions cast to it.
 */
package com.torrovik.manager.customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.manage.giftCard.GiftCardDetailActivity;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.CustomerCreditCard;
import com.torrovik.manager.service.CustomerPass;
import com.torrovik.manager.service.GiftCard;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.shamanland.fab.FloatingActionButton;

public class CustomerCardPassFragment extends GroupedTableFragment {

    private static final String TAG = "Torrovik::" + "CustomerCardPassFragment";

    /**
     * Bundle key under which newInstance stores the customer and onCreate reads it back.
     */
    private static final String ARG_CUSTOMER = "customer";

    private Customer mCustomer;
    /**
     * Null until the first fetch completes; loadTable shows nothing while it is null, and onStart
     * uses it to tell whether a fetch is still needed.
     */
    private Customer.CardsPasses mCardsPasses;
    /**
     * One adapter per list, each built over the matching list in mCardsPasses; all three are
     * replaced on every reload.
     */
    private ServiceModel.NotificationAdapter mPassNotificationAdapter;
    private ServiceModel.NotificationAdapter mCardNotificationAdapter;
    private ServiceModel.NotificationAdapter mCreditCardNotificationAdapter;


    /**
     * Use this instead of the constructor: without the argument mCustomer stays null and the first
     * fetch in onStart would fail.
     */
    public static CustomerCardPassFragment newInstance(Customer customer) {
        CustomerCardPassFragment fragment = new CustomerCardPassFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CUSTOMER, customer);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The table's long-press menu is built and handled by onCreateContextMenu and
        // onContextItemSelected below.
        registerForContextMenu(getTable());
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Decides whether the add button is shown and whether long-press offers Delete.
     */
    private boolean allowModify() {
        return ((CustomerDetailFragment)getParentFragment()).allowModify();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSeparatorsEnabled(false);
        // Pull-to-refresh calls onRefresh, which refetches all three lists.
        setSwipeRefreshEnabled(true);

        if (getArguments() != null) {
            mCustomer = (Customer)getArguments().getSerializable(ARG_CUSTOMER);
        }
    }


    /**
     * Refetching also rebuilds the three notification adapters over the new lists.
     */
    @Override
    public void onRefresh() {
        loadCardsPasses();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_add_action, container, false);

        FloatingActionButton actionAdd = (FloatingActionButton)view.findViewById(R.id.action_add);
        actionAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.getMenuInflater().inflate(R.menu.menu_customer_cards_passes_add, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Each choice asks the parent to start the matching add flow; this
                        // fragment only takes part again through notifications or a refresh.
                        switch (menuItem.getItemId()) {
                            case R.id.action_add_gift_card: {
                                CustomerDetailFragment parentFragment = (CustomerDetailFragment) getParentFragment();
                                parentFragment.newGiftCard();
                                break;
                            }
                            case R.id.action_add_pass: {
                                CustomerDetailFragment parentFragment = (CustomerDetailFragment)getParentFragment();
                                parentFragment.newPass();
                                break;
                            }
                            case R.id.action_add_credit_card: {
                                CustomerDetailFragment parentFragment = (CustomerDetailFragment)getParentFragment();
                                parentFragment.newCreditCard();
                                break;
                            }
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        // When changes are not allowed the button is removed from the layout, so none of the add
        // actions can be reached.
        actionAdd.setVisibility(allowModify() ? View.VISIBLE : View.GONE);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Redraws from the cached lists on each start, so returning to the fragment shows data
        // without a network round trip.
        loadTable();

        // Only the first start fetches; later starts reuse mCardsPasses until a pull-to-refresh.
        if (mCardsPasses == null) {
            loadCardsPasses();
        }
    }


    private void loadCardsPasses() {
        setLoading(true);
        mCustomer.cardsPasses(new ServiceTaskResponseHandler<ServiceGetResponse<Customer.CardsPasses>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Customer.CardsPasses> response) {
                setLoading(false);
                // Cached before the adapters are built, because each adapter wraps a list from
                // this object.
                mCardsPasses = response.item;

                mPassNotificationAdapter = new ServiceModel.NotificationAdapter(NotificationCenter.getInstance(), CustomerPass.class, mCardsPasses.passes, new ServiceModel.NotificationAdapter.Handler<CustomerPass>() {
                    @Override
                    public Boolean shouldAdd(CustomerPass value) {
                        // Passes and gift cards are matched to this customer by comparing customer
                        // objects with equals.
                        return value.customer.equals(mCustomer);
                    }

                    @Override
                    public void onChange(Type type, CustomerPass value) {
                        loadTable();
                    }
                });

                mCardNotificationAdapter = new ServiceModel.NotificationAdapter(NotificationCenter.getInstance(), GiftCard.class, mCardsPasses.giftCards, new ServiceModel.NotificationAdapter.Handler<GiftCard>() {
                    @Override
                    public Boolean shouldAdd(GiftCard value) {
                        return value.customer.equals(mCustomer);
                    }

                    @Override
                    public void onChange(Type type, GiftCard value) {
                        loadTable();
                    }
                });

                mCreditCardNotificationAdapter = new ServiceModel.NotificationAdapter(NotificationCenter.getInstance(), CustomerCreditCard.class, mCardsPasses.creditCards, new ServiceModel.NotificationAdapter.Handler<CustomerCreditCard>() {
                    @Override
                    public Boolean shouldAdd(CustomerCreditCard value) {
                        // Credit cards are matched by comparing customer id values, not customer
                        // objects.
                        return value.idCustomer.equals(mCustomer.idCustomer);
                    }

                    @Override
                    public void onChange(Type type, CustomerCreditCard value) {
                        // Any change to a matching model redraws all three sections, not only the
                        // credit card rows.
                        loadTable();
                    }
                });

                // First draw of the freshly fetched lists.
                loadTable();
            }

            @Override
            public void onError(Exception exception) {
                // On failure the cached lists and adapters stay as they were, so the table keeps
                // its previous contents.
                setLoading(false);
                ServiceException.handle(TAG, getActivity(), exception);
            }
        });
    }


    private void loadTable() {
        // Clearing first makes every call a full rebuild; without it each notification would
        // append a second copy of every row.
        removeAllItems();

        if (mCardsPasses == null) {
            return;
        }

        addSectionHeaderItem("Gift Cards");

        // Each section always gets its header followed by either one row per model or one
        // placeholder row; with zero gift cards the section is the header plus "No gift cards".
        if (mCardsPasses.giftCards.size() > 0) {
            for (GiftCard giftCard : mCardsPasses.giftCards) {
                addItem(new GroupedTableAdapter.GiftCardItem(giftCard, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableAdapter.TableItem item) {
                        Intent intent = new Intent(getActivity(), GiftCardDetailActivity.class);
                        // The row keeps its gift card as userInfo, and the tap handler reads it
                        // back from there to send to the detail screen.
                        intent.putExtra("giftCard", (GiftCard)item.userInfo);
                        startActivity(intent);
                    }
                }));
            }
        } else {
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "No gift cards", ""));
        }


        addSectionHeaderItem("Passes");

        if (mCardsPasses.passes.size() > 0) {
            for (CustomerPass customerPass : mCardsPasses.passes) {
                addItem(new GroupedTableAdapter.CustomerPassItem(customerPass, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableAdapter.TableItem item) {
                        Intent intent = new Intent(getActivity(), CustomerPassViewActivity.class);
                        intent.putExtra("customerPass", (CustomerPass)item.userInfo);
                        startActivity(intent);
                    }
                }));
            }
        } else {
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "No passes", ""));
        }

        addSectionHeaderItem("Credit Cards");

        if (mCardsPasses.creditCards.size() > 0) {
            for (CustomerCreditCard creditCard : mCardsPasses.creditCards) {
                // Label is type and last four digits; a card with type "Visa" and last four "4242"
                // reads "Visa (4242)". Tapping the row does nothing.
                GroupedTableAdapter.TableItem item = addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, creditCard.cardType + " (" + creditCard.cardLast4 + ")", new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableAdapter.TableItem item) {
                    }
                }));
                // Attaching the card marks this as a credit card row; the long-press menu and
                // delete handler recognise rows only this way, since headers, placeholders and the
                // spacer carry no credit card.
                item.userInfo = creditCard;
            }
        } else {
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "No credit cards", ""));
        }

        // Trailing spacer so the last row is not hidden under the floating add button.
        addItem(new GroupedTableAdapter.BottomSpacerItem());
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Without modify rights the menu gets no items, so long-press offers nothing.
        if (!allowModify()) {
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position;
        GroupedTableAdapter.TableItem tableItem = getGroupedTableAdapter().getItem(position);
        // The exact class check means only credit card rows get Delete; gift card and pass rows
        // carry other model types.
        if (tableItem != null && tableItem.userInfo != null && tableItem.userInfo.getClass() == CustomerCreditCard.class) {
            final CustomerCreditCard customerCreditCard = (CustomerCreditCard)tableItem.userInfo;
            getActivity().getMenuInflater().inflate(R.menu.menu_delete, menu);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The long-pressed position is carried on the menu item and mapped back to the table row
        // here.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final GroupedTableAdapter.TableItem tableItem =getGroupedTableAdapter().getItem(menuInfo.position);

        // Other menu items, and Delete on a row without a credit card, fall through to the
        // superclass.
        if (item.getItemId() == R.id.action_delete) {
            if (tableItem != null && tableItem.userInfo != null && tableItem.userInfo.getClass() == CustomerCreditCard.class) {
                final CustomerCreditCard creditCard = (CustomerCreditCard)tableItem.userInfo;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete Credit Card");
                builder.setMessage("Are you sure you want to delete this credit card?");
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton("Yes, Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The progress dialog is dismissed in both callbacks, whether the delete
                        // succeeds or fails.
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Deleting credit card", true);
                        mCustomer.deleteCreditCard(creditCard, new ServiceTaskResponseHandler<ServiceResponse>() {
                            @Override
                            public void onTaskCompleted(ServiceResponse response) {
                                progressDialog.dismiss();
                                // Only a toast is shown here; this handler does not remove the row
                                // from the table.
                                Toast.makeText(getActivity(), "Credit card deleted", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(Exception exception) {
                                progressDialog.dismiss();
                                ServiceException.handle(TAG, getActivity(), exception);
                            }
                        });
                    }
                });

                builder.create().show();
                // Returning true marks the Delete item as handled.
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }
}

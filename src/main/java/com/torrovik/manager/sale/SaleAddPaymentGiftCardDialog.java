/*
 * Dialog that lists gift cards for the user to pick from. By default it shows the cards passed in
 * through setCustomerCards, and while search text is present it shows server search results
 * instead. Typing is debounced by half a second on a Handler, and a response is used only if its
 * query still matches the current text. loadTable rebuilds the whole list from this state each
 * time. Selecting a row only forwards the card to the Callbacks given in show. setCustomerCards
 * must run before the list first loads, since that path iterates the card list and reads the
 * customer's name.
 */
package com.torrovik.manager.sale;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SearchView;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.GroupedTableDialog;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.GiftCard;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

public class SaleAddPaymentGiftCardDialog extends GroupedTableDialog implements SaleDialogInterface {

    private static final String TAG = "Torrovik::"+SaleAddPaymentGiftCardDialog.class.getSimpleName();

    private Callbacks mCallbacks;
    protected Order mOrder;
    protected OrderHelper mOrderHelper;
    private Customer mCustomer;
    private ArrayList<GiftCard> mCustomerCards;
    private ArrayList<GiftCard> mSearchedCards;
    /**
     * A null value means the customer's own cards are shown; any other value means search results
     * are shown.
     */
    private String currentSearchQuery = null;
    private ArrayList<Customer> currentSearchResults = null;
    /**
     * Created with the constructing thread's looper; it holds only the pending debounced search.
     */
    private Handler handler = new Handler();

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submit does nothing extra because searching already follows each text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Each keystroke cancels the pending search, so only text left unchanged for 500 ms
            // reaches the server; typing "ab" quickly sends just "ab".
            handler.removeCallbacksAndMessages(null);
            // Clearing the field switches back to the customer's cards at once, with no request.
            if (TextUtils.isEmpty(s)) {
                currentSearchQuery = null;
                loadTable();
            } else {
                currentSearchQuery = s;
                // debounce the server search while the user is typing
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        setLoading(true);

                        // The query is captured so the response can be matched against later
                        // typing.
                        final String query = currentSearchQuery;
                        new GiftCard().search(query, new ServiceTaskResponseHandler<ServiceListResponse<GiftCard>>() {
                            @Override
                            public void onTaskCompleted(ServiceListResponse<GiftCard> response) {
                                setLoading(false);
                                // Loading is cleared first, then a response for text that has
                                // since changed is dropped, so an older slow reply cannot replace
                                // newer results.
                                if (!query.equals(currentSearchQuery)) {
                                    return;
                                }

                                mSearchedCards = response.items;
                                loadTable();
                            }

                            @Override
                            public void onError(Exception e) {
                                // On error only the spinner stops; the list keeps whatever it
                                // showed before.
                                setLoading(false);
                            }
                        });

                    }
                }, 500);
            }
            // Returning false leaves the SearchView's default handling in place.
            return false;
        }
    };

    @Override
    public void setOrderHelper(OrderHelper orderHelper) {
        mOrderHelper = orderHelper;
    }

    @Override
    public OrderHelper getOrderHelper() {
        return mOrderHelper;
    }

    @Override
    public void setOrder(Order order) {
        mOrder = order;
    }

    @Override
    public Order getOrder() {
        return mOrder;
    }

    public SaleAddPaymentGiftCardDialog() {
        setShowNegativeButton(true);
        setNegativeButtonTitle("Cancel");
        setTitle("Select Gift Card");
    }

    public void setCustomerCards(Customer customer, ArrayList<GiftCard> customerCards) {
        mCustomer = customer;
        mCustomerCards = customerCards;
    }

    @Override
    public View viewForDialog(LayoutInflater inflater) {

        // inflate the search layout so we can have a search bar at the top
        View view = inflater.inflate(R.layout.dialog_grouped_table_search, null);

        // add the listener to the search bar
        SearchView searchView = (SearchView) view.findViewById(R.id.search);
        searchView.setOnQueryTextListener(queryListener);

        return view;

    }

    @Override
    public void onDestroyView() {
        // Drops any pending debounced search so none starts after the view is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void loadTable() {

        // The adapter is rebuilt from scratch on every call.
        getAdapter().removeAllItems();

        if (currentSearchQuery == null) {

            getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Customer Gift Cards"));

            // Every row's subtitle is the one customer's display name from setCustomerCards.
            for (final GiftCard giftCard : mCustomerCards) {
                getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Subtitle,
                        giftCard.toString(),
                        mCustomer.displayName,
                        new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {
                                if (mCallbacks != null) {
                                    mCallbacks.onSelectedGiftCard(giftCard);
                                }
                            }
                        }));
            }

        } else {
            // While the first search for a query is still pending, mSearchedCards is still null
            // and only the spacer is shown. Later queries keep showing the previous results until
            // the new ones arrive.
            if (mSearchedCards != null) {

                getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Filtered Gift Cards"));

                for (final GiftCard giftCard : mSearchedCards) {
                    getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Subtitle,
                            giftCard.toString(),
                            giftCard.customer != null ? giftCard.customer.displayName : "",
                            new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                                @Override
                                public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {
                                    if (mCallbacks != null) {
                                        mCallbacks.onSelectedGiftCard(giftCard);
                                    }
                                }
                            }));
                }
            }
        }

        // add a bottom spacer so that users know they can scroll down to the end
        getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
    }

    public void show(FragmentManager fragmentManager, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(fragmentManager, tag);
    }

    public interface Callbacks {
        public void onSelectedGiftCard(GiftCard giftCard);
    }

}

/*
 * Shows one customer's statistics as a read-only grouped table: join date, reservation count and
 * revenue, check-in, no-show and cancellation rates with their counts, and sales totals. The
 * customer arrives serialized in the fragment arguments through newInstance, is read back in
 * onCreate, and the table is rebuilt from it on every onStart. Money amounts use the currency
 * symbol of the signed-in location when there is one.
 */
package com.torrovik.manager.customer;

import android.os.Bundle;

import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NumberUtils;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Location;

public class CustomerStatsFragment extends GroupedTableFragment {

    private static final String TAG = "Torrovik::" + CustomerStatsFragment.class.getSimpleName();
    private static final String ARG_CUSTOMER = "customer";

    private Customer mCustomer;

    /**
     * Creates the fragment with the customer in its arguments; onCreate reads it from there, so a
     * fragment built with the plain constructor shows an empty table.
     */
    public static CustomerStatsFragment newInstance(Customer customer) {
        CustomerStatsFragment fragment = new CustomerStatsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CUSTOMER, customer);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mCustomer = (Customer) getArguments().getSerializable(ARG_CUSTOMER);
        }

        setSeparatorsEnabled(false);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Rebuilt on every start; loadTable clears the table first, so repeated starts do not
        // stack rows.
        loadTable();
    }

    private void loadTable() {
        removeAllItems();

        // With no customer or no stats, the table is left empty after the clear above.
        if (mCustomer == null || mCustomer.stats == null) return;

        // Each step tolerates null, so currencySymbol is null when there is no auth info, no
        // location or no symbol, and that null is what formatCurrency receives.
        Auth.Info info = DataManager.getInstance().getAuthInfo();
        Location location = info != null ? info.location : null;
        String currencySymbol = location != null ? location.currencySymbol : null;

        // The sections have empty titles, so they only split the rows into groups.
        addItem(new GroupedTableAdapter.SectionItem(""));
        addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Join Date", mCustomer.createdLabel));

        addItem(new GroupedTableAdapter.SectionItem(""));
        addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Reservations", mCustomer.stats.reservationCount.toString()));
        addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Total Revenue (Reservations)", NumberUtils.formatCurrency(mCustomer.stats.reservationRevenue, currencySymbol)));

        // Each rate label appends its counts; for example, checkinCount 3 and reservationCount 10
        // give "(3 of 10)".
        GroupedTableAdapter.TableItem checkinRateItem = new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Check-in rate", NumberUtils.formatPercentage(mCustomer.stats.checkinRate) + " (" + mCustomer.stats.checkinCount + " of " + mCustomer.stats.reservationCount + ")");
        GroupedTableAdapter.TableItem noshowRateItem = new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "No-show rate", NumberUtils.formatPercentage(mCustomer.stats.noShowRate) + " (" + mCustomer.stats.noShowCount + " of " + mCustomer.stats.reservationCount + ")");
        // The parenthesized sum makes this numeric addition, not string concatenation: 10
        // reservations and 2 cancellations give "(2 of 12)".
        GroupedTableAdapter.TableItem cancelRateItem = new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Cancellation rate", NumberUtils.formatPercentage(mCustomer.stats.cancellationRate) + " (" + mCustomer.stats.cancellationCount + " of " + (mCustomer.stats.reservationCount + mCustomer.stats.cancellationCount) + ")");

        // Flags on stats add a "High" badge, in the success color for check-ins and in the danger
        // color for no-shows and cancellations.
        if (mCustomer.stats.checkinRateIsHigh) {
            checkinRateItem.addLabel("High", GraphicsUtils.getColor(R.color.bootstrapSuccess));
        }
        if (mCustomer.stats.noShowRateIsHigh) {
            noshowRateItem.addLabel("High", GraphicsUtils.getColor(R.color.bootstrapDanger));
        }
        if (mCustomer.stats.cancellationRateIsHigh) {
            cancelRateItem.addLabel("High", GraphicsUtils.getColor(R.color.bootstrapDanger));
        }

        addItem(checkinRateItem);
        addItem(noshowRateItem);
        addItem(cancelRateItem);

        addItem(new GroupedTableAdapter.SectionItem(""));
        addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Sales", mCustomer.stats.orderCount.toString()));
        addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Total Revenue (Sales)", NumberUtils.formatCurrency(mCustomer.stats.orderRevenue, currencySymbol)));
        addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Total Tips (Sales)", NumberUtils.formatCurrency(mCustomer.stats.orderTips, currencySymbol)));

        addItem(new GroupedTableAdapter.BottomSpacerItem());

    }
}

/*
 * Shows the order helper's reservations as a plain list and reports the one the user taps through
 * a caller-supplied callback. onCreateDialog builds the list and calls reloadReservations, which
 * rebuilds the adapter from mOrderHelper.reservations; show stores the callback before showing the
 * fragment. Tapping a row does not dismiss the dialog in this code; only Cancel does.
 */
package com.torrovik.manager.sale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableListView;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Reservation;

public class SaleAddReservationDialog extends SaleDialog {

    public interface Callbacks {
        void onSelectedReservation(Reservation reservation);
    }

    private Callbacks mCallbacks;

    private GroupedTableFragment.GroupedTableAdapter mAdapter;

    /**
     * The public no-argument constructor lets the fragment framework recreate the dialog.
     */
    public SaleAddReservationDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_sale_add_reservation, null);

        GroupedTableListView tableView = (GroupedTableListView) dialogView.findViewById(R.id.list_reservations);
        mAdapter = tableView.getTableAdapter();

        // The adapter is assigned just above because reloadReservations writes into it.
        reloadReservations();

        builder.setTitle("Add Reservation");
        builder.setView(dialogView);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    public void show(FragmentManager fm, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(fm, tag);
    }

    protected void reloadReservations() {

        // With no order helper the adapter is not touched and the list stays empty.
        if (mOrderHelper != null) {
            mAdapter.removeAllItems();

            for (final Reservation reservation : mOrderHelper.reservations) {
                // Each row shows the info label and price label in Value1 style. The handler
                // captures the same reservation, so the callback receives it directly rather than
                // reading it from the item.
                mAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                        reservation.infoLabel, reservation.priceLabel, reservation, new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {

                    @Override
                    public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {

                        if (mCallbacks != null) {
                            mCallbacks.onSelectedReservation(reservation);
                        }
                    }
                }));
            }
        }
    }
}

/*
 * Runs a two-step dialog that adds an attendee to a reservation. The first tab picks a customer,
 * and the second collects notes, email, price and request type and then sends a booking
 * confirmation. The caller sets the public reservation field before showing the dialog. Both tabs
 * reach that field, and the chosen customer, through getMultiStepParent, which casts the parent
 * fragment. Selecting a customer stores it and moves the pager forward, and the confirmation tab
 * rebuilds its form each time it is entered. A confirmation with no errors dismisses the whole
 * dialog.
 */
package com.torrovik.manager.booking;

import android.app.ProgressDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.torrovik.manager.FormFragment;
import com.torrovik.manager.FormView;
import com.torrovik.manager.MultiStepDialog;
import com.torrovik.manager.MultiStepFragmentAdapter;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.customer.CustomerSelectorFragment;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Booking;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

public class ReservationCustomersNewCustomerDialog extends MultiStepDialog {
    private static final String TAG = "Torrovik::" + "ReservationCustomersNewCustomerDialog";

    /**
     * Set by the caller before show. ConfirmationFragment reads it for the form's default price
     * and for the request.
     */
    public Reservation reservation;
    private Customer mSelectedCustomer;

    public Customer getSelectedCustomer() {return mSelectedCustomer;}

    @Override
    public void onStart() {
        super.onStart();
        getToolbar().setTitle("Add Attendee");
    }

    @Override
    public void loadTabs() {
        addTab(new MultiStepFragmentAdapter.Tab("Customer", new CustomerFragment()));
        addTab(new MultiStepFragmentAdapter.Tab("Confirmation", new ConfirmationFragment()));
    }

    /**
     * The customer is stored before the pager moves forward one page, so it is already set when
     * confirm reads it.
     */
    public void selectCustomer(Customer customer) {
        mSelectedCustomer = customer;
        getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1, true);
    }

    public static class CustomerFragment extends CustomerSelectorFragment implements MultiStepFragmentAdapter.TabFragmentListener<ReservationCustomersNewCustomerDialog> {
        @Override
        public void onStart() {
            super.onStart();
            // Registers this tab with the parent dialog each time the tab starts.
            getMultiStepParent().onTabFragmentStart(this);
        }

        @Override
        public ReservationCustomersNewCustomerDialog getMultiStepParent() {
            // Works only while this fragment is a child of ReservationCustomersNewCustomerDialog,
            // since the cast fails otherwise.
            return (ReservationCustomersNewCustomerDialog) getParentFragment();
        }

        @Override
        public void onSelectedCustomer(Customer customer) {
            getMultiStepParent().selectCustomer(customer);
        }

        @Override
        public void onPageEntered() {

        }
    }

    public static class ConfirmationFragment extends FormFragment implements MultiStepFragmentAdapter.TabFragmentListener<ReservationCustomersNewCustomerDialog> {

        @Override
        public void onPageEntered() {
            // The form is rebuilt on every entry, which is safe because loadForm clears all fields
            // first.
            loadForm();
        }

        @Override
        public void onStart() {
            super.onStart();
            getMultiStepParent().onTabFragmentStart(this);
        }

        @Override
        public ReservationCustomersNewCustomerDialog getMultiStepParent() {
            return (ReservationCustomersNewCustomerDialog) getParentFragment();
        }

        @Override
        public void loadForm() {
            // Clearing first stops repeated entries to this page from adding every field again.
            clearAll();

            Auth.Info authInfo = DataManager.getInstance().getAuthInfo();

            addHeader("Info");
            addField(new FormView.Field("notes", null, "Notes", FormView.Field.TYPE_LONGTEXT, ""));
            // Defaults to the location's internal create-notification setting when auth info is
            // loaded, and to true when it is not.
            addField(new FormView.Field("sendEmail", null, "Send Email", FormView.Field.TYPE_BOOL, authInfo != null ? authInfo.location.sendInternalReservationCreateNotifications.booleanValue() : true));
            addField(new FormView.Field("price", null, "Price", FormView.Field.TYPE_NUMBER, getMultiStepParent().reservation.price));

            // The four request types are listed in fixed order by their codes 1 to 4, with labels
            // from Reservation.requestTypeLabel. The field starts on code 1.
            ArrayList<FormView.Field.MultiDisplayValue> orderedRequestOption = new ArrayList<>();
            orderedRequestOption.add(new FormView.Field.MultiDisplayValue(Reservation.requestTypeLabel(1), 1));
            orderedRequestOption.add(new FormView.Field.MultiDisplayValue(Reservation.requestTypeLabel(2), 2));
            orderedRequestOption.add(new FormView.Field.MultiDisplayValue(Reservation.requestTypeLabel(3), 3));
            orderedRequestOption.add(new FormView.Field.MultiDisplayValue(Reservation.requestTypeLabel(4), 4));

            addField(new FormView.Field("requestType", null, "Request Type", FormView.Field.TYPE_MULTIPLE, 1, orderedRequestOption));

        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_confirm, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_confirm) {
                confirm();
            }
            // A confirm tap still falls through to the superclass, whose result is returned.
            return super.onOptionsItemSelected(item);
        }

        /**
         * Builds a Booking.ConfirmationRequest from the parent's reservation, the selected
         * customer and the form. It wraps the reservation's service, employee and timing in a
         * single ServiceRequest and sends the request.
         */
        private void confirm() {
            Reservation reservation = getMultiStepParent().reservation;
            Customer customer = getMultiStepParent().getSelectedCustomer();

            Booking.ConfirmationRequest request = new Booking.ConfirmationRequest();
            request.customer = customer;
            // The reservation's price is only a fallback, which a non-null form price overrides
            // below. For example, a reservation price of 40.0 and a form value of 35.0 send 35.0,
            // while a null form value keeps 40.0.
            request.price = reservation.price;

            String notes = getField("notes").getStringValue();
            // A null from the form leaves request.notes at its default.
            if (notes != null) {
                request.notes = notes;
            }

            request.date = getMultiStepParent().reservation.date;
            request.sendEmail = getField("sendEmail").getBooleanValue();

            Integer requestType = getField("requestType").getIntegerValue();
            if (requestType != null) {
                request.customerRequestType = requestType;
            }

            Double price = getField("price").getDoubleValue();
            if (price != null) {
                request.price = price;
            }

            Booking.ConfirmationRequest.ServiceRequest serviceRequest = new Booking.ConfirmationRequest.ServiceRequest();
            serviceRequest.service = reservation.service;
            serviceRequest.employee = reservation.employee;
            serviceRequest.duration = reservation.duration;
            serviceRequest.processing = reservation.processing;
            serviceRequest.finishing = reservation.finishing;
            // Copied after the form override, so the service line carries the same price as the
            // request.
            serviceRequest.price = request.price;

            serviceRequest.reservation = reservation;

            request.services.add(serviceRequest);

            // The last argument, true, makes this progress dialog cancelable.
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Confirming", true);
            new Booking().confirm(request, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                    // The update is broadcast before the error check, so observers receive
                    // response.item even when the response reports errors, if it carries one.
                    if (response.item != null) NotificationCenter.getInstance().postNotification("ReservationUpdatedNotification", response.item);
                    dialog.dismiss();
                    // When the response reports errors, they are shown in an alert and the dialog
                    // stays open. Only a response without errors closes it.
                    if (response.hasErrors()) {
                        response.getErrorAlertDialog(getActivity()).show();
                    } else {
                        getMultiStepParent().dismiss();
                    }
                }

                @Override
                public void onError(Exception e) {
                    dialog.dismiss();
                    ServiceException.handle(TAG, getActivity(), e);
                }
            });
        }
    }
}

/*
 * Dialog where staff pick how a reservation customer pays for check-in: with a pass they already
 * hold, by buying a single visit, or by buying one of the offered passes. Radio buttons switch
 * which of three panes is visible, and each pane has its own check-in button that hands the chosen
 * option to the Callbacks given to show. setReservationCustomer and setPasses must be called
 * before the dialog is shown, because onCreateView reads both to fill the spinners and the
 * single-visit price.
 */
package com.torrovik.manager.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.BaseDialog;
import com.torrovik.manager.R;
import com.torrovik.manager.service.CustomerPass;
import com.torrovik.manager.service.Pass;
import com.torrovik.manager.service.ReservationCustomer;

import java.util.ArrayList;

public class ReservationFrontDeskCheckInDialog extends BaseDialog {

    /**
     * Each method receives the customer this dialog was opened for. The prices come from the
     * editable price fields, so they may differ from the stored prices.
     */
    public interface Callbacks {
        void selectedCheckInWithCustomerPass(ReservationCustomer reservationCustomer, CustomerPass customerPass);
        void selectedCheckInWithPurchaseSingle(ReservationCustomer reservationCustomer, Double price);
        void selectedCheckInWithPurchasePass(ReservationCustomer reservationCustomer, Pass pass, Double price);
    }

    /**
     * Held only in memory from show; while it is null the check-in buttons do nothing.
     */
    private Callbacks mCallbacks;

    Toolbar mToolbar;

    LinearLayout mPanePass;
    LinearLayout mPaneBuySingle;
    LinearLayout mPaneBuyPass;

    RadioButton mRadioPass;
    RadioButton mRadioBuySingle;
    RadioButton mRadioBuyPass;

    Spinner mCustomerPassSpinner;
    Spinner mBuyPassSpinner;

    EditText mSinglePriceField;
    EditText mPassPriceField;

    Button mCustomerPassCheckinButton;
    Button mBuyPassCheckinButton;
    Button mBuySingleCheckinButton;

    ReservationCustomer mReservationCustomer;
    ArrayList<Pass> mPasses;

    public void setReservationCustomer(ReservationCustomer reservationCustomer) {
        mReservationCustomer = reservationCustomer;
    }

    public void setPasses(ArrayList<Pass> passes) {
        mPasses = passes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reservation_frontdesk_checkin, container, false);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        mPanePass = (LinearLayout) view.findViewById(R.id.pane_pass);
        mPaneBuySingle = (LinearLayout) view.findViewById(R.id.pane_buy_single);
        mPaneBuyPass = (LinearLayout) view.findViewById(R.id.pane_buy_pass);

        mRadioPass = (RadioButton) view.findViewById(R.id.radio_pass);
        mRadioBuySingle = (RadioButton) view.findViewById(R.id.radio_buy_single);
        mRadioBuyPass = (RadioButton) view.findViewById(R.id.radio_buy_pass);

        mRadioPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payTypeChanged();
            }
        });
        mRadioBuySingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payTypeChanged();
            }
        });
        mRadioBuyPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payTypeChanged();
            }
        });

        mCustomerPassSpinner = (Spinner) view.findViewById(R.id.spinner_customer_pass);
        // The list mixes a placeholder string with CustomerPass objects, so it is typed as Object.
        // The placeholder stands for checking in without a pass.
        ArrayList<Object> customerPassList = new ArrayList<Object>();
        customerPassList.add("None - manual");
        customerPassList.addAll(mReservationCustomer.validPasses);
        mCustomerPassSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, customerPassList));
        // Preselects the customer's first valid pass when there is one. For example, two valid
        // passes give a count of three, and index 1 is the first pass; with no valid passes the
        // placeholder stays selected.
        if (mCustomerPassSpinner.getCount() > 1) {
            mCustomerPassSpinner.setSelection(1);
        }

        mBuyPassSpinner = (Spinner) view.findViewById(R.id.spinner_buy_pass);
        mBuyPassSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, mPasses));
        // On each selection the chosen pass's price is copied into the pass price field, so staff
        // start from the list price and can edit it. mPassPriceField is assigned further down in
        // this method.
        mBuyPassSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Pass pass = (Pass) mBuyPassSpinner.getSelectedItem();
                mPassPriceField.setText(pass.price.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSinglePriceField = (EditText) view.findViewById(R.id.field_single_price);
        // The single-visit price starts at the customer's own reservation price.
        mSinglePriceField.setText(mReservationCustomer.price.toString());

        mPassPriceField = (EditText) view.findViewById(R.id.field_pass_price);

        mBuyPassCheckinButton = (Button) view.findViewById(R.id.button_buy_pass_checkin);
        mBuySingleCheckinButton = (Button) view.findViewById(R.id.button_buy_single_checkin);
        mCustomerPassCheckinButton = (Button) view.findViewById(R.id.button_customer_pass_checkin);

        mBuyPassCheckinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyPassCheckedInPressed();
            }
        });
        mBuySingleCheckinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buySingleCheckedInPressed();
            }
        });
        mCustomerPassCheckinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customerPassCheckedInPressed();
            }
        });

        mToolbar.setTitle("Check-in");

        return view;
    }

    /**
     * Shows only the pane whose radio button is checked. GONE removes the other panes from the
     * layout instead of leaving blank space.
     */
    private void payTypeChanged() {
        mPanePass.setVisibility(mRadioPass.isChecked() ? View.VISIBLE : View.GONE);
        mPaneBuySingle.setVisibility(mRadioBuySingle.isChecked() ? View.VISIBLE : View.GONE);
        mPaneBuyPass.setVisibility(mRadioBuyPass.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void buyPassCheckedInPressed() {
        Pass pass = (Pass) mBuyPassSpinner.getSelectedItem();
        // The spinner has no selection when the offered pass list is empty.
        if (pass == null) {
            Toast.makeText(getActivity(), "You must select a pass.", Toast.LENGTH_LONG).show();
            return;
        }
        // The pass is checked before the callbacks are, so the toast appears even when no
        // callbacks were given.
        if (mCallbacks != null) {
            Double price = Double.parseDouble(mPassPriceField.getText().toString());
            mCallbacks.selectedCheckInWithPurchasePass(mReservationCustomer, pass, price);
        }
    }

    private void buySingleCheckedInPressed() {
        if (mCallbacks != null) {
            Double price = Double.parseDouble(mSinglePriceField.getText().toString());
            mCallbacks.selectedCheckInWithPurchaseSingle(mReservationCustomer, price);
        }
    }

    private void customerPassCheckedInPressed() {
        CustomerPass customerPass = null;
        // The placeholder entry is a String, so it fails this test and null is passed, which means
        // check-in without a customer pass.
        if (CustomerPass.class.isAssignableFrom(mCustomerPassSpinner.getSelectedItem().getClass())) {
            customerPass = (CustomerPass) mCustomerPassSpinner.getSelectedItem();
        }
        if (mCallbacks != null) {
            mCallbacks.selectedCheckInWithCustomerPass(mReservationCustomer, customerPass);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No window title is shown, because the toolbar inside the layout carries the Check-in
        // title instead.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    /**
     * Stores the callbacks before showing, so they are in place before any button can be pressed.
     */
    public void show(FragmentManager manager, String tag, Callbacks mCallbacks) {
        this.mCallbacks = mCallbacks;
        super.show(manager, tag);
    }
}

/*
 * Runs a three-page flow that makes a reservation repeat: the user picks a recurrence type, then
 * some of that type's options, then an end date, and confirms. The dialog holds the reservation
 * and the choices as shared state. Each page fragment reads that state through getMultiStepParent
 * and writes it back through setRecurType or setOptions, which also advance to the next tab. Pages
 * rebuild their tables in onPageEntered, so they show the latest choices from earlier pages. The
 * confirm page sends a recur request and, if the reply reports conflicting dates, offers to resend
 * it either skipping those dates or double booking them.
 */
package com.torrovik.manager.booking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.DatePicker;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.SectionItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItemHandler;
import com.torrovik.manager.MultiStepDialog;
import com.torrovik.manager.MultiStepFragmentAdapter.Tab;
import com.torrovik.manager.MultiStepFragmentAdapter.TabFragmentListener;
import com.torrovik.manager.R;
import com.torrovik.manager.StringUtils;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.Reservation.RecurOptions;
import com.torrovik.manager.service.Reservation.RecurRequest;
import com.torrovik.manager.service.Reservation.RecurResponse;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Hosts the three pages; setReservation must be called before the confirm page sends its request,
 * because confirm reads the reservation from here.
 */
public class ReservationRecurDialog extends MultiStepDialog
{
    private Reservation mReservation;
    private ArrayList<Reservation.RecurOptions.RecurType.Option> mSelectedOptions;
    private Reservation.RecurOptions.RecurType mSelectedRecurType;

    public void setReservation(Reservation reservation)
    {
        mReservation = reservation;
    }
    /**
     * Called by the type page when a row is tapped; the type is stored before moving on, so it is
     * already in place when the options page reads it in loadTable.
     */
    public void setRecurType(Reservation.RecurOptions.RecurType recurType)
    {
        mSelectedRecurType = recurType;
        moveToNextTab(true);
    }
    /**
     * Keeps the options page's own list object rather than a copy, so later toggles or a clear on
     * that page also change what getSelectedOptions returns.
     */
    public void setOptions(ArrayList<Reservation.RecurOptions.RecurType.Option> options)
    {
        mSelectedOptions = options;
        moveToNextTab(true);
    }

    public Reservation getReservation()
    {
        return mReservation;
    }
    public Reservation.RecurOptions.RecurType getSelectedRecurType()
    {
        return mSelectedRecurType;
    }
    public ArrayList<Reservation.RecurOptions.RecurType.Option> getSelectedOptions()
    {
        return mSelectedOptions;
    }

    /**
     * Tab order matters: setRecurType and setOptions each step forward one tab, which leads from
     * Type to Options to Confirm only in this order.
     */
    @Override
    public void loadTabs()
    {

        addTab(new Tab("Type", new RecurSelectTypeFragment()));
        addTab(new Tab("Options", new RecurSelectOptionsFragment()));
        addTab(new Tab("Confirm", new RecurConfirmFragment()));

    }


    /**
     * First page: fetches the recurrence types from the service each time the page is entered and
     * lists one tappable row per type.
     */
    public static class RecurSelectTypeFragment extends GroupedTableFragment implements TabFragmentListener<ReservationRecurDialog>
    {
        private static final String TAG = "Torrovik::" + RecurSelectTypeFragment.class.getSimpleName();
        private Reservation.RecurOptions mOptions;

        @Override
        public void onPageEntered()
        {
            loadOptions();
        }

        public void loadOptions()
        {
            // The loading state is cleared on success and on error; onError passes the failure to
            // ServiceException.handle.
            setLoading(true);

            // A new, empty Reservation is used only to call the options endpoint; the dialog's own
            // reservation plays no part here.
            new Reservation().recurOptions(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation.RecurOptions>>()
            {
                @Override
                public void onTaskCompleted(ServiceGetResponse<Reservation.RecurOptions> object)
                {
                    RecurSelectTypeFragment.this.setLoading(false);

                    // mOptions is set before loadTable because loadTable iterates its types; in
                    // this class the table is only built from this callback.
                    mOptions = object.item;

                    loadTable();
                }

                @Override
                public void onError(Exception e)
                {
                    RecurSelectTypeFragment.this.setLoading(false);
                    ServiceException.handle(TAG, RecurSelectTypeFragment.this.getActivity(), e);
                }
            });

        }

        /**
         * Precondition: mOptions has been loaded. Rows carry no userInfo; the tapped type reaches
         * the dialog through the captured loop variable.
         */
        public void loadTable()
        {
            removeAllItems();

            addItem(new SectionItem("Type", ""));

            for (final RecurOptions.RecurType recurType : mOptions.types)
            {
                addItem(new TableItem<>(TableItem.Style.Subtitle, recurType.name, "", null, new TableItemHandler()
                {
                    @Override
                    public void onSelected(TableItem item)
                    {
                        // Storing the type and advancing to the options page happen in this one
                        // call.
                        RecurSelectTypeFragment.this.getMultiStepParent().setRecurType(recurType);
                    }
                }));
            }

        }

        @Override
        public void onStart()
        {
            super.onStart();
            getMultiStepParent().onTabFragmentStart(this);
        }

        /**
         * The cast means these fragments must be children of a ReservationRecurDialog.
         */
        @Override
        public ReservationRecurDialog getMultiStepParent()
        {
            return (ReservationRecurDialog) getParentFragment();
        }

    }

    /**
     * Second step. It lists the chosen type's options as a multi-select and keeps the selection
     * across visits to this page while the same type stays chosen; picking a type again clears it.
     */
    public static class RecurSelectOptionsFragment extends GroupedTableFragment implements TabFragmentListener<ReservationRecurDialog>
    {
        private static final String TAG = "Torrovik::" + RecurSelectOptionsFragment.class.getSimpleName();
        private ArrayList<Reservation.RecurOptions.RecurType.Option> mSelectedOptions = new ArrayList<>();
        private Reservation.RecurOptions.RecurType mRecurType;

        @Override
        public void onPageEntered()
        {
            loadTable();
        }

        /**
         * Toggles by equals: tapping a selected option removes it and tapping an unselected one
         * appends it, so the list keeps tap order, not table order.
         */
        private void selectOption(Reservation.RecurOptions.RecurType.Option option)
        {
            if (mSelectedOptions.contains(option))
                mSelectedOptions.remove(option);
            else
                mSelectedOptions.add(option);

            updateSelections();
        }
        private Boolean optionIsSelected(Reservation.RecurOptions.RecurType.Option option)
        {
            return mSelectedOptions.contains(option);
        }

        /**
         * Only rows whose userInfo is exactly an Option (getClass, not instanceof) get their
         * checked flag synced from the list; other rows are left as they are. notifyDataSetChanged
         * then redraws the checks.
         */
        private void updateSelections()
        {
            for (TableItem item : getAllItems())
            {
                if (item.userInfo != null && item.userInfo.getClass() == Reservation.RecurOptions.RecurType.Option.class)
                {
                    item.checked = optionIsSelected((Reservation.RecurOptions.RecurType.Option) item.userInfo);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Precondition: a type has been chosen on the first page, since recurType.description is
         * read without a null check.
         */
        public void loadTable()
        {
            removeAllItems();

            Reservation.RecurOptions.RecurType recurType = getMultiStepParent().getSelectedRecurType();
            // Compared by reference, not equals: any other RecurType instance clears the
            // selection, even one with the same contents. Because the list is shared with the
            // dialog, the clear also empties the dialog's selected options.
            if (recurType != mRecurType)
            {
                mSelectedOptions.clear();
                mRecurType = recurType;
            }
            addItem(new SectionItem(recurType.description, ""));

            for (final Reservation.RecurOptions.RecurType.Option option : recurType.options)
            {
                addItem(new TableItem<>(TableItem.Style.Subtitle, option.name, "", option, new TableItemHandler()
                {
                    @Override
                    public void onSelected(TableItem item)
                    {
                        selectOption(option);
                    }
                }));
            }

            // Reapplies kept selections to the freshly built rows, so returning with the same type
            // shows the earlier checks.
            updateSelections();
        }


        @Override
        public void onStart()
        {
            super.onStart();
            getMultiStepParent().onTabFragmentStart(this);
        }

        @Override
        public ReservationRecurDialog getMultiStepParent()
        {
            return (ReservationRecurDialog) getParentFragment();
        }


        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            inflater.inflate(R.menu.menu_continue, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            // No minimum is enforced; an empty selection is passed on and the dialog still
            // advances.
            if (item.getItemId() == R.id.action_continue)
            {
                getMultiStepParent().setOptions(mSelectedOptions);
            }

            return super.onOptionsItemSelected(item);

        }

    }


    /**
     * Last page: shows the chosen type and options, lets the end date be changed, and sends the
     * recur request.
     */
    public static class RecurConfirmFragment extends GroupedTableFragment implements TabFragmentListener<ReservationRecurDialog>
    {
        private static final String TAG = "Torrovik::" + RecurConfirmFragment.class.getSimpleName();
        private Date mEndDate;

        @Override
        public void onPageEntered()
        {
            // Reset on every entry, so an end date picked earlier is replaced by six months from
            // now whenever the user comes back to this page.
            mEndDate = DateUtils.addMonths(new Date(), 6);
            loadTable();
        }

        public void loadTable()
        {
            removeAllItems();
            Reservation.RecurOptions.RecurType recurType = getMultiStepParent().getSelectedRecurType();
            ArrayList<Reservation.RecurOptions.RecurType.Option> selectedOptions = getMultiStepParent().getSelectedOptions();

            // List
            addItem(new SectionItem("Selections", ""));

            ArrayList<String> optionNames = new ArrayList<>();
            for (Reservation.RecurOptions.RecurType.Option option : selectedOptions)
            {
                optionNames.add(option.name);
            }

            addItem(new TableItem<>(TableItem.Style.Subtitle, "Type", recurType.name));
            // The row title comes from the type's optionName, and its value is the selected option
            // names joined with commas in the order they were tapped.
            addItem(new TableItem<>(TableItem.Style.Subtitle, recurType.optionName, StringUtils.componentsJoinedByString(optionNames, ", ")));

            // Dates
            addItem(new SectionItem("Dates", ""));

            addItem(new TableItem<>(TableItem.Style.Subtitle, "End Date", DateUtils.formatDate(mEndDate), null, new TableItemHandler()
            {
                @Override
                public void onSelected(TableItem item)
                {
                    // dateParts is passed to the picker as year, month, day in that order.
                    int[] dateParts = DateUtils.dateToDateParts(mEndDate);
                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day)
                        {
                            // The picker gives a zero-based month, which GregorianCalendar also
                            // expects, so no adjustment is needed: picking 15 March arrives as
                            // (year, 2, 15). The result is local midnight of that day, and
                            // loadTable rebuilds the rows so the End Date text updates.
                            mEndDate = new GregorianCalendar(year, month, day).getTime();
                            loadTable();
                        }


                    }, dateParts[0], dateParts[1], dateParts[2]).show();
                }
            }));

        }

        @Override
        public void onStart()
        {
            super.onStart();
            getMultiStepParent().onTabFragmentStart(this);
        }

        @Override
        public ReservationRecurDialog getMultiStepParent()
        {
            return (ReservationRecurDialog) getParentFragment();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            inflater.inflate(R.menu.menu_confirm, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == R.id.action_confirm)
            {
                confirm();
            }

            return super.onOptionsItemSelected(item);

        }

        /**
         * The first attempt sends ignore and doubleBook as false, so the server can report
         * conflicts before booking them. This one request object is reused and changed by the
         * conflict buttons below.
         */
        public void confirm()
        {
            final RecurRequest request = new RecurRequest();
            request.type = getMultiStepParent().getSelectedRecurType().type;
            request.ignore = false;
            request.doubleBook = false;
            request.options = new ArrayList<>();

            // Only each option's value goes into the request, not the Option object.
            for (Reservation.RecurOptions.RecurType.Option option : getMultiStepParent().getSelectedOptions())
                request.options.add(option.value);

            // The end date is sent as chosen or as the six-month default set in onPageEntered.
            request.finishDate = mEndDate;

            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Updating", false);

            getMultiStepParent().getReservation().recur(request, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation.RecurResponse>>()
            {
                @Override
                public void onTaskCompleted(ServiceGetResponse<RecurResponse> response)
                {
                    // Dismissed before either branch, so it is gone whether the conflict alert or
                    // the dialog close follows.
                    progressDialog.dismiss();

                    // When the reply flags conflicts, its dates are formatted and listed so the
                    // user can choose how to resend.
                    if (response.item.conflicts)
                    {
                        ArrayList<String> conflictDates = new ArrayList<>();
                        for (Date date : response.item.conflictingDates)
                        {
                            conflictDates.add(DateUtils.formatDate(date));
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Conflicts");
                        builder.setMessage("There were conflicts on the following dates, would you like to continue?\n" + StringUtils.componentsJoinedByString(conflictDates, ", "));
                        // No only closes the alert; the recur dialog stays open on this page, so
                        // the date can be changed and the request confirmed again.
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });
                        builder.setNeutralButton("Yes, skip dates", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Resends with ignore set and doubleBook still false. This reply
                                // is not checked for conflicts: any success closes the whole recur
                                // dialog.
                                request.ignore = true;
                                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Updating", false);
                                getMultiStepParent().getReservation().recur(request, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation.RecurResponse>>()
                                {
                                    @Override
                                    public void onTaskCompleted(ServiceGetResponse<RecurResponse> result)
                                    {
                                        progressDialog.dismiss();
                                        getMultiStepParent().dismiss();
                                    }

                                    @Override
                                    public void onError(Exception e)
                                    {
                                        progressDialog.dismiss();
                                        ServiceException.handle(TAG, getActivity(), e);
                                    }
                                });
                            }

                        });
                        builder.setPositiveButton("Yes, double book", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Resends with ignore and doubleBook both true; as with skipping,
                                // success closes the recur dialog without inspecting the reply.
                                request.ignore = request.doubleBook = true;
                                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Updating", false);
                                getMultiStepParent().getReservation().recur(request, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation.RecurResponse>>()
                                {
                                    @Override
                                    public void onTaskCompleted(ServiceGetResponse<RecurResponse> result)
                                    {
                                        progressDialog.dismiss();
                                        getMultiStepParent().dismiss();
                                    }

                                    @Override
                                    public void onError(Exception e)
                                    {
                                        progressDialog.dismiss();
                                        ServiceException.handle(TAG, getActivity(), e);
                                    }
                                });
                            }

                        });

                        builder.create().show();
                    }
                    else
                    {
                        // No conflicts, so the whole multi-step dialog closes.
                        getMultiStepParent().dismiss();
                    }

                }

                @Override
                public void onError(Exception e)
                {
                    // On error the dialog stays open on the confirm page, so the user can try
                    // again.
                    progressDialog.dismiss();
                    ServiceException.handle(TAG, getActivity(), e);
                }
            });

        }
    }

}

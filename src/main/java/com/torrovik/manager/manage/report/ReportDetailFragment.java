/*
 * Shows a report built by the server as a grouped table and lets the user move between its dates,
 * scopes and filters. Three load paths fetch a report: saturateItem by report type, loadLink for a
 * URL the server supplied, and loadDate for a picked day. Each stores the returned Report in
 * mReport and calls reloadDetails, which clears the table and rebuilds it in loadTable from that
 * object. Date buttons, the scope spinner, filter dialogs and link rows all feed back into these
 * loaders, so mReport is the state they share. printReport renders the same report content to an
 * image for the selected printer.
 */
package com.torrovik.manager.manage.report;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.FormView;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.StringUtils;
import com.torrovik.manager.printing.DocumentWriter;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.sale.SaleListDialog;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Report;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;

public class ReportDetailFragment extends GroupedTableFragment {


    /*************
     * Constants *
     *************/

    private static final String TAG = "Torrovik::"+ReportDetailFragment.class.getSimpleName();
    /**
     * Key under which the ReportInfo travels in the fragment arguments and in the intent extras
     * that the list and detail activities pass on.
     */
    public static final String ARG_REPORT_INFO = "reportInfo";


    /**********
     * Fields *
     **********/

    protected Report mReport;
    /**
     * Set from the arguments in onCreate; saturateItem reads its type, so it has to be in place
     * before the first load.
     */
    protected Report.ReportInfo mReportInfo;
    /**
     * Backing list of the date spinner's adapter. loadTable refills this same instance in place,
     * so it must not be reassigned after onCreateView hands it to the adapter.
     */
    private ArrayList<Report.DateScope> mDateScopes = new ArrayList<Report.DateScope>();

    /**
     * Shown only when the current report allows its dates to be changed; see loadTable.
     */
    LinearLayout mDateChangeContainer;
    Button mPreviousButton;
    Button mNextButton;
    Spinner mDateSpinner;


    /**********
     * Events *
     **********/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mReport, across configuration changes such as rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        setSwipeRefreshEnabled(true);

        if (getArguments().containsKey(ARG_REPORT_INFO))
        {
            mReportInfo = (Report.ReportInfo)getArguments().getSerializable(ARG_REPORT_INFO);
        }
        setSeparatorsEnabled(false);
        // Starts the first load as soon as the fragment is created; the result comes back through
        // the handler and fills the table via reloadDetails.
        saturateItem(false);
    }

    @Override
    public void onRefresh()
    {
        // Swipe-to-refresh requests the report again from mReportInfo.type alone, not from the
        // date or filter URL that produced the current mReport.
        saturateItem(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_report_detail, container, false);

        mDateChangeContainer = (LinearLayout)view.findViewById(R.id.date_change_container);
        mPreviousButton = (Button)view.findViewById(R.id.previous);
        mNextButton = (Button)view.findViewById(R.id.next);
        mDateSpinner = (Spinner)view.findViewById(R.id.date_spinner);

        mPreviousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The previous and next URLs come from the current report, so nothing loads until
                // a report with dates has arrived.
                if (mReport!= null && mReport.dates != null)
                {
                    loadLink(mReport.dates.previousDateUrl);
                }
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mReport!= null && mReport.dates != null)
                {
                    // Mirrors the previous button, using the report's next-date URL.
                    loadLink(mReport.dates.nextDateUrl);
                }
            }
        });

        // The adapter wraps mDateScopes directly, which is why loadTable only has to update that
        // list and notify the adapter.
        mDateSpinner.setAdapter(new FormView.Field.SpinnerColorAdapter(
                getActivity(), R.layout.simple_spinner_item, mDateScopes));
        mDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Report.DateScope dateScope = (Report.DateScope)parent.getAdapter().getItem(position);
                // Only an inactive scope triggers a load. loadTable selects the active scope
                // itself after each reload, and skipping active scopes here keeps that selection
                // from fetching the report already shown.
                if (dateScope.active == false)
                {
                    loadLink(dateScope.url);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        return view;
    }

    private void todayButtonPressed()
    {
        if (mReport!= null && mReport.dates != null)
        {
            // Today is taken in UTC, matching the UTC calendar the picker uses, and is sent
            // through the custom-date URL.
            Date date = DateUtils.todayInUTCTimeZone();
            loadDate(date);
        }
    }

    private void calendarButtonPressed()
    {
        if (mReport == null)
        {
            return;
        }
        // Works in UTC, so the year, month and day shown in the picker are those of mReport.date
        // in UTC and not in the device's zone.
        final Calendar c = new GregorianCalendar(DateUtils.getUTCTimeZone());
        c.setTime(mReport.date);

        // Lauch date picker
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // Only the date fields change, so the time of day from mReport.date is
                        // kept. DatePicker and Calendar both count months from zero, so
                        // monthOfYear passes through unchanged.
                        c.set(year, monthOfYear, dayOfMonth);
                        loadDate(c.getTime());
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_report, menu);

        // The print action is visible only when PrinterManager reports a printer.
        menu.findItem(R.id.action_print).setVisible(PrinterManager.hasPrinter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            case R.id.action_calendar:
                calendarButtonPressed();
                break;
            case R.id.action_today:
                todayButtonPressed();
                break;
            case R.id.action_print:
                printReport();
                break;
        }
        // The handled cases still fall through to the superclass result instead of returning true
        // themselves.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Loads the report for a given day by filling in the report's custom-date URL template;
     * callers need mReport and its dates to exist.
     */
    private void loadDate(Date date)
    {
        // The dialog is dismissed on both success and error, before the table is rebuilt or the
        // error is shown.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading", false);

        // The template's {date} placeholder, in literal or percent-encoded form, is replaced by
        // epoch seconds. For example, getTime() of 5999 ms gives 5999 / 1000 = 5, because integer
        // division drops the milliseconds.
        String url = mReport.dates.customDateUrl.replace("{date}", "" + date.getTime() / 1000);
        url = url.replace("%7Bdate%7D", "" + date.getTime() / 1000);
        // A new Report instance only issues the request; the loaded report arrives as
        // response.item and replaces mReport.
        new Report().link(url, new ServiceTaskResponseHandler<ServiceGetResponse<Report>>() {
            public void onTaskCompleted(ServiceGetResponse<Report> response) {
                mReport = response.item;
                progressDialog.dismiss();

                reloadDetails();
            }

            public void onError(Exception error)
            {
                progressDialog.dismiss();

                ServiceException.handle(TAG, getActivity(), error);
            }
        });
    }

    /**
     * Loads any report URL the server supplied, such as the previous or next date, a scope or a
     * filter value, and shows the result. It follows the same flow as loadDate without the
     * placeholder step.
     */
    private void loadLink(String url)
    {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading", false);

        new Report().link(url, new ServiceTaskResponseHandler<ServiceGetResponse<Report>>() {
            public void onTaskCompleted(ServiceGetResponse<Report> response) {
                mReport = response.item;
                progressDialog.dismiss();

                reloadDetails();
            }

            public void onError(Exception error)
            {
                progressDialog.dismiss();

                ServiceException.handle(TAG, getActivity(), error);
            }
        });
    }

    /**
     * Requests the report for mReportInfo.type from scratch; used for the first load and for
     * swipe-to-refresh.
     */
    protected void saturateItem(Boolean background)
    {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading", false);

        new Report().build(mReportInfo.type, new ServiceTaskResponseHandler<ServiceGetResponse<Report>>() {
            public void onTaskCompleted(ServiceGetResponse<Report> response) {
                mReport = response.item;
                progressDialog.dismiss();

                reloadDetails();
            }

            public void onError(Exception error)
            {
                progressDialog.dismiss();

                ServiceException.handle(TAG, getActivity(), error);
            }
        });
    }

    /**
     * Reload the details table. This is called for changes from saturateItem, or from changes
     * to a record's details.
     */
    protected void reloadDetails()
    {
        // Update details rows
        setNotificationsEnabled(false);
        // Clears all rows first, then loadTable adds the new report's rows. Notifications are off
        // during this, so the adapter gets one change notice at the end.
        removeAllItems();
        loadTable();
        setNotificationsEnabled(true);
        notifyDataSetChanged();
    }

    /**
     * Sends a report link either to the in-app sale list or to the web app.
     */
    private void handleLink(String url)
    {
        Uri uri = Uri.parse(url);

        boolean handled = false;

        // A link on this path carries a JSON array of order IDs in its ids query parameter; for
        // example ids=[12,40] becomes the list [12, 40] for SaleListDialog.
        if (uri.getPath().equals("/location/order/ids")) {
            ArrayList<Integer> orderIds = null;
            try {
                JSONArray idsArray = new JSONArray(uri.getQueryParameter("ids"));

                orderIds = new ArrayList<>();
                for(int i=0;i<idsArray.length();i++){
                    orderIds.add(idsArray.getInt(i));
                }
            }
            catch(Exception e) {

            }

            // If the JSON array cannot be built, orderIds stays null and the link goes to the web
            // app instead.
            if (orderIds != null) {
                SaleListDialog dialog = new SaleListDialog();
                dialog.setOrderIDs(orderIds);
                dialog.show(getChildFragmentManager(), "SaleListDialog");

                handled = true;
            }
        }

        if (!handled) {
            startActivity(Auth.intentForOpenWebAppWithUrl(url));
        }
    }

    /**
     * Adds rows from mReport in this order: scope title, filters, summary, links, sections, then a
     * spacer.
     */
    protected void loadTable()
    {
        // Before the first response arrives there is nothing to show, so the table stays empty.
        if (mReport == null)
        {
            return;
        }

        // Date controls appear only for reports whose dates can be changed.
        mDateChangeContainer.setVisibility(mReport.canModifyDates ? View.VISIBLE : View.GONE);
        if (mReport.canModifyDates)
        {
            // Refills the spinner's list in place so the adapter sees the new scopes, then selects
            // the active one. If several are active, the last one is selected.
            mDateScopes.clear();
            mDateScopes.addAll(mReport.dateScopes);
            ((FormView.Field.SpinnerColorAdapter)mDateSpinner.getAdapter()).notifyDataSetChanged();
            for (int i = 0; i < mDateScopes.size(); i++)
            {
                if (mDateScopes.get(i).active)
                {
                    mDateSpinner.setSelection(i);
                }
            }

            // Heads the table with the label of the current date scope.
            addItem(new GroupedTableAdapter.TitleItem(mReport.dates.scopeLabel));
        }

        if (mReport.filters.size() > 0)
        {
            addItem(new GroupedTableAdapter.SectionItem("Filters"));
            for(final Report.Filter filter : mReport.filters)
            {
                Report.Filter.Value filterValue = null;
                List<CharSequence> listItems = new ArrayList<CharSequence>();
                // Titles are collected in the same order as filter.values, so the index chosen in
                // the dialog maps straight back into filter.values.
                for(Report.Filter.Value value : filter.values)
                {
                    if (value.active)
                    {
                        filterValue = value;
                    }
                    listItems.add(value.title);
                }
                final List<CharSequence> listItems2 = listItems;
                // The row shows the filter name with its active value. Tapping opens a list of all
                // the values, and picking one loads that value's URL.
                addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value1,
                        filter.name, filterValue.title, null,
                        new GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableAdapter.TableItem item)
                            {
                                CharSequence[] listItems3 = new CharSequence[listItems2.size()];

                                listItems2.toArray(listItems3);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(filter.name).setItems(listItems3, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Report.Filter.Value filterValue = filter.values.get(which);
                                        loadLink(filterValue.url);
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }));
            }
        }

        // Summary items are plain title and value rows with no tap handler.
        if (mReport.summaryItems != null && mReport.summaryItems.size() > 0)
        {
            addItem(new GroupedTableAdapter.SectionItem("Summary"));
            for(Report.SummaryItem summaryItem : mReport.summaryItems)
            {
                addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value1,
                        summaryItem.title, summaryItem.value));
            }
        }

        if (mReport.summaryLinks != null && mReport.summaryLinks.size() > 0)
        {
            addItem(new GroupedTableAdapter.SectionItem("Links"));
            for(final Report.SummaryLink summaryLink : mReport.summaryLinks)
            {
                // Link rows show only a title; tapping one routes its URL through handleLink.
                addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Default,
                        summaryLink.title, "", null,
                        new GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableAdapter.TableItem item)
                            {
                                handleLink(summaryLink.url);
                            }
                        }));

            }
        }

        // Each section becomes a header plus one row per line.
        if (mReport.sections != null && mReport.sections.size() > 0)
        {
            for(Report.Section section : mReport.sections)
            {
                addItem(new GroupedTableAdapter.SectionItem(section.title));
                for(final Report.Section.Line line : section.lines)
                {
                    ArrayList<String> fields = new ArrayList<String>();
                    // Pairs each field name with the line's value at the same index, so
                    // line.fields needs at least as many entries as fieldNames. For example, names
                    // [Qty, Total] and fields [2, 9.5] give Qty: 2 and Total: 9.5 on separate
                    // lines.
                    for(int i=0; i<section.fieldNames.size(); i++)
                    {
                        fields.add(section.fieldNames.get(i)+": "+line.fields.get(i).toString());
                    }
                    addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value1,
                            line.item, StringUtils.componentsJoinedByString(fields, "\n"), null, new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            // Lines without links do nothing when tapped.
                            if (line.links != null && line.links.size() > 0)
                            {
                                List<CharSequence> listItems = new ArrayList<CharSequence>();

                                for (Report.Section.Line.Link link : line.links) {
                                    listItems.add(link.title);
                                }

                                CharSequence[] listItems2 = new CharSequence[listItems.size()];
                                listItems.toArray(listItems2);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Links").setItems(listItems2, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The which index points straight into line.links, because
                                        // the titles were listed in that order.
                                        Report.Section.Line.Link link = line.links.get(which);
                                        handleLink(link.url);
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }));
                }
            }
        }

        // Spacer row that closes the table; it is added even when the report has no sections.
        addItem(new GroupedTableAdapter.BottomSpacerItem());
    }

    /***********
     * Actions *
     ***********/

    /**
     * Sends report data to the currently selected printer.
     */
    public void printReport()
    {
        // Nothing to print before a report has loaded.
        if (mReport == null)
        {
            return;
        }
        DocumentWriter.ImageWriter writer = new DocumentWriter.ImageWriter(385);

        // Header
        writer.addLeftText(mReport.title, DocumentWriter.Font.BoldMedium);
        // The header is the report title, then the current scope label when there is one, then a
        // rule.
        if (mReport.dates != null && mReport.dates.scopeLabel != null)
        {
            writer.addLeftText(mReport.dates.scopeLabel, DocumentWriter.Font.Medium);
        }
        writer.addThinLine();

        // Each filter prints its name with its active value, as in the table.
        if (mReport.filters.size() > 0)
        {
            writer.addLeftText("Filters", DocumentWriter.Font.BoldMedium);
            for (final Report.Filter filter : mReport.filters)
            {
                Report.Filter.Value filterValue = null;
                List<CharSequence> listItems = new ArrayList<CharSequence>();
                for (Report.Filter.Value value : filter.values)
                {
                    if (value.active)
                    {
                        filterValue = value;
                    }
                    listItems.add(value.title);
                }
                writer.addLeftRightText(filter.name, filterValue.title, DocumentWriter.Alignment.LeaningRight);
            }
        }

        // Summary rows print as title and value pairs.
        if (mReport.summaryItems.size() > 0)
        {
            writer.addLeftText("Summary", DocumentWriter.Font.BoldMedium);
            for(Report.SummaryItem summaryItem : mReport.summaryItems)
            {
                writer.addLeftRightText(summaryItem.title, summaryItem.value, DocumentWriter.Alignment.LeaningRight);
            }
        }

        if (mReport.sections != null && mReport.sections.size() > 0)
        {
            for(Report.Section section : mReport.sections)
            {
                writer.addLeftText(section.title, DocumentWriter.Font.BoldMedium);
                for(final Report.Section.Line line : section.lines)
                {
                    ArrayList<String> fields = new ArrayList<String>();
                    for(int i=0; i<section.fieldNames.size(); i++)
                    {
                        fields.add(section.fieldNames.get(i)+": "+line.fields.get(i).toString());
                    }
                    // Line fields are joined with newlines as in the table, but aligned leaning
                    // left, unlike the other pairs, which lean right.
                    writer.addLeftRightText(line.item, StringUtils.componentsJoinedByString(fields,"\n"), DocumentWriter.Alignment.LeaningLeft);
                }
            }
            // One small gap follows all the sections together, not one per section.
            writer.addSmallSpace();
        }

        writer.addLargeSpace();

        // The whole document is rendered to a single image and sent to the selected printer.
        PrinterManager.getSharedManager().sendImageToSelectedPrinter(getActivity(), writer.getImage(), false);
    }
}

/*
 * Drives the Reporting screens under Robolectric. open() selects a report from ReportListActivity
 * and builds ReportDetailActivity from the Intent that selection started. It returns once the
 * report has loaded and the date spinner rests on an active scope. The tests then move the dates,
 * pick filter values, follow a summary link and print. Each result is checked through the fields
 * of mReport.
 */
package com.torrovik.manager.manage.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;

import com.starmicronics.stario.SimulatedPrinter;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.Wait;
import com.torrovik.manager.customer.Session;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.service.Report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Reporting tab: list, view, dates, filters, links and print, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /**
     * Waits until the list holds more than index rows, selects the row at that index, and builds
     * the detail activity from the queued Intent.
     */
    public static ReportDetailFragment open(ReportListActivity list, int index) {
        ReportListFragment fragment = (ReportListFragment) list.getSupportFragmentManager().findFragmentById(R.id.setting_item_list_container);
        Wait.until(() -> Session.rows(fragment.getGroupedTableAdapter()).size() > index);
        list.onItemSelected((Report.ReportInfo) Session.rows(fragment.getGroupedTableAdapter()).get(index));
        Intent intent = shadowOf(list).getNextStartedActivity();
        ReportDetailActivity detail = Robolectric.buildActivity(ReportDetailActivity.class, intent).setup().get();
        ReportDetailFragment report = (ReportDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.setting_item_detail_container);
        Wait.until(() -> report.mReport != null);
        // Wait until the date spinner shows the active scope.
        android.widget.Spinner dates = report.getView().findViewById(R.id.date_spinner);
        Wait.until(() -> dates.getSelectedItemPosition() >= 0 && dates.getSelectedItemPosition() < report.mReport.dateScopes.size()
                && report.mReport.dateScopes.get(dates.getSelectedItemPosition()).active);
        return report;
    }

    /**
     * The scope label is what the date tests watch: any change in the report's date range shows up
     * as a change in this string.
     */
    static String scope(ReportDetailFragment report) {
        return report.mReport.dates.scopeLabel;
    }

    @Test
    public void reportsAreListedViewedAndMovedThroughDates() {
        Session.login();
        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        ReportDetailFragment report = open(list, 0);
        // The first report must allow date changes, and its starting label is kept as the
        // reference.
        assertTrue(report.mReport.canModifyDates);
        String first = scope(report);

        // Previous must change the label and next must restore it. Previous again, followed by the
        // today action, must also restore it, so the starting label is the one the today action
        // returns to.
        report.getView().findViewById(R.id.previous).performClick();
        Wait.until(() -> !first.equals(scope(report)));
        report.getView().findViewById(R.id.next).performClick();
        Wait.until(() -> first.equals(scope(report)));
        report.getView().findViewById(R.id.previous).performClick();
        Wait.until(() -> !first.equals(scope(report)));
        report.onOptionsItemSelected(new RoboMenuItem(R.id.action_today));
        Wait.until(() -> first.equals(scope(report)));

        // The calendar action opens a DatePickerDialog. Confirming a fixed past date, with its
        // month given zero-based, must move the label away from the starting one.
        report.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2020, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> !first.equals(scope(report)));

        // Takes the last scope that is not active and selects its position in the spinner, which
        // must change the label.
        Report.DateScope other = null;
        for (Report.DateScope s : report.mReport.dateScopes) if (!s.active) other = s;
        String before = scope(report);
        int position = report.mReport.dateScopes.indexOf(other);
        ((android.widget.Spinner) report.getView().findViewById(R.id.date_spinner)).setSelection(position);
        Wait.until(() -> !before.equals(scope(report)));
    }

    @Test
    public void dateSpinnerShowsTheServersActiveScope() {
        Session.login();
        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        ReportDetailFragment report = open(list, 0);
        int month = -1;
        // The position of the scope keyed "month" is found in dateScopes. The spinner must sit at
        // that position, and that scope must be the active one.
        for (Report.DateScope s : report.mReport.dateScopes) if ("month".equals(s.key)) month = report.mReport.dateScopes.indexOf(s);
        android.widget.Spinner dates = report.getView().findViewById(R.id.date_spinner);
        Wait.until(() -> true);
        assertEquals(month, dates.getSelectedItemPosition());
        assertTrue(report.mReport.dateScopes.get(month).active);
    }

    @Test
    public void filtersLinksAndPrint() {
        Session.login();
        SimulatedPrinter.reset();
        PrinterManager.setPrinter(PrinterManager.TYPE_STAR, SimulatedPrinter.portName, "", "StarGraphic", 576);
        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        ReportDetailFragment report = open(list, 0);
        GroupedTableFragment.GroupedTableAdapter adapter = report.getGroupedTableAdapter();

        // Runs only when the report has filters. Takes the index of the first inactive value of
        // the first filter and selects the row named after that filter. Once the choice alert
        // lists its items, clicking that index must make the chosen value active.
        if (!report.mReport.filters.isEmpty()) {
            Report.Filter filter = report.mReport.filters.get(0);
            int inactive = 0;
            while (filter.values.get(inactive).active) inactive++;
            String chosen = filter.values.get(inactive).title;
            for (int i = 0; i < adapter.getCount(); i++)
                if (adapter.getItem(i) != null && filter.name.equals(adapter.getItem(i).text)) { adapter.getItem(i).selected(); break; }
            Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
            AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(choices).clickOnItem(inactive);
            Wait.until(() -> report.mReport.filters.get(0).values.stream().anyMatch(v -> v.active && chosen.equals(v.title)));
        }

        // The first summary link is selected by its title. A URL containing /location/order/ids
        // must open a SaleListDialog as a child fragment, and any other URL must start an
        // activity.
        assertFalse(report.mReport.summaryLinks.isEmpty());
        Report.SummaryLink link = report.mReport.summaryLinks.get(0);
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) != null && link.title.equals(adapter.getItem(i).text)) { adapter.getItem(i).selected(); break; }
        boolean salesByIds = link.url.contains("/location/order/ids");
        if (salesByIds) assertNotNull(Session.dialog(report.getChildFragmentManager(), "SaleListDialog"));
        else assertNotNull(shadowOf(report.getActivity()).getNextStartedActivity());

        // Printing the report must produce at least one image, whose element at index 1 must be
        // non-zero.
        report.printReport();
        Wait.until(() -> !SimulatedPrinter.printedImages().isEmpty());
        assertNotEquals(0, SimulatedPrinter.printedImages().get(0)[1]);
    }
}

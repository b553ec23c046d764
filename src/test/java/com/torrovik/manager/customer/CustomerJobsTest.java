/*
 * Drives the Customers feature end to end under Robolectric. Each test logs in through Session to
 * get the ApiServer and its store, builds the real activities, fragments and dialogs, acts on them
 * as a user would (spinner, search box, dialog buttons, popup and context menus), and then checks
 * both what the screens show and what was written to the store. The static helpers are shared by
 * the tests: customer and newCustomer fetch or create records through the models' own service
 * calls, openDetail and tab bring up the detail screen and one of its pager pages, and stored,
 * rowWithText, customers and texts read the results back. Tests that change location records put
 * them back in finally blocks so the change does not outlive the test.
 */
package com.torrovik.manager.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.TestServer;
import com.torrovik.manager.Wait;
import com.torrovik.manager.booking.ReservationNewActivity;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.CustomerCreditCard;
import com.torrovik.manager.service.CustomerForm;
import com.torrovik.manager.service.CustomerPass;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.Photo;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceResponse;

import com.starmicronics.stario.SimulatedPrinter;
import com.stripe.android.view.CardInputWidget;
import com.torrovik.manager.printing.PrinterManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

/** The Customers tab's jobs, each through the app's own screens and models against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {

    /**
     * Keeps only the Customer objects among the adapter's rows as Session.rows returns them,
     * dropping any other row kinds while keeping their order, which the sort check in
     * listSortsSearchesAndRefreshes depends on.
     */
    static List<Customer> customers(GroupedTableFragment fragment) {
        List<Customer> out = new ArrayList<>();
        for (Object o : Session.rows(fragment.getGroupedTableAdapter())) if (o instanceof Customer) out.add((Customer) o);
        return out;
    }

    /**
     * Looks a customer up by exact, case-sensitive first name through the model's list call and
     * returns the first match in the order the server lists them; when no customer matches, the
     * test fails with an AssertionError instead of getting null.
     */
    static Customer customer(String firstName) {
        ServiceListResponse<Customer> list = Session.call(h -> new Customer().list(h));
        for (Customer c : list.items) if (firstName.equals(c.firstName)) return c;
        throw new AssertionError("no customer " + firstName);
    }

    /**
     * Returns the item from the save response rather than c, so callers get the record as the
     * server sent it back, including the idCustomer that later store lookups use.
     */
    static Customer newCustomer(String first, String last) {
        Customer c = new Customer();
        c.firstName = first;
        c.lastName = last;
        ServiceGetResponse<Customer> saved = Session.call(c::save);
        return saved.item;
    }

    /**
     * Passes the customer as the "customer" extra and runs the activity through setup, then waits
     * until the detail fragment has a view, because tab() and the detail() dialogs need it in
     * place.
     */
    static CustomerDetailActivity openDetail(Customer customer) {
        Intent intent = new Intent().putExtra("customer", customer);
        CustomerDetailActivity activity = Robolectric.buildActivity(CustomerDetailActivity.class, intent).setup().get();
        Wait.until(() -> detail(activity).getView() != null);
        return activity;
    }

    static CustomerDetailFragment detail(CustomerDetailActivity activity) {
        // The cast requires R.id.container to hold a CustomerDetailFragment; any other fragment
        // there throws ClassCastException.
        return (CustomerDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Moves the detail pager to the given page, waits until the adapter's fragment for that index
     * has a view, and returns that fragment. As the tests use them: 0 info, 1 reservations, 2
     * sales, 3 cards and passes, 4 forms, 5 photos, 6 stats.
     */
    static Fragment tab(CustomerDetailActivity activity, int index) {
        CustomerDetailFragment f = detail(activity);
        f.mViewPager.setCurrentItem(index);
        Wait.until(() -> f.mSectionsPagerAdapter.getItem(index).getView() != null);
        return f.mSectionsPagerAdapter.getItem(index);
    }

    /**
     * Linear search over every stored object of the model for one whose field, read with
     * optString, equals value. It returns the first match or null, so tests can wait both for a
     * record to appear and for one to disappear.
     */
    static JSONObject stored(ApiServer server, String model, String field, String value) {
        for (JSONObject o : server.store().all(model)) if (value.equals(o.optString(field))) return o;
        return null;
    }

    /** A context-menu choice on a table row. */
    public static RoboMenuItem contextItem(int id, int position) {
        // The menu info carries only the row position (no target view, id 0), so a handler that
        // reads the info sees position as the chosen row.
        return new RoboMenuItem(id) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    /**
     * Visits every adapter position, skips null items, and returns the first index whose text
     * equals the string exactly; when nothing matches, it throws an AssertionError. Callers pass
     * the index on to getItem, getView or contextItem.
     */
    static int rowWithText(GroupedTableFragment.GroupedTableAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) != null && text.equals(adapter.getItem(i).text)) return i;
        throw new AssertionError("no row " + text);
    }

    @Test
    public void listSortsSearchesAndRefreshes() throws Exception {
        // The server is kept so a record can later be put straight into its store.
        ApiServer server = Session.login();
        CustomerListActivity activity = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
        CustomerListFragment list = (CustomerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.customer_list);
        // At least five customers must have loaded before the index bar and the sorting are
        // checked.
        Wait.until(() -> customers(list).size() >= 5);
        assertTrue(((LinearLayout) activity.findViewById(R.id.list_index)).getChildCount() > 0);

        ((Spinner) activity.findViewById(R.id.sort_customer)).setSelection(1);
        // Selection 1 is the sort checked by the loop below: no last name may sort after the next
        // one, ignoring case. For example, Brown, smith, Young passes, while Young, Brown fails.
        Wait.until(() -> list.getSelectedSort() == 1);
        List<Customer> byLast = customers(list);
        for (int i = 1; i < byLast.size(); i++)
            assertTrue(byLast.get(i - 1).lastName.compareToIgnoreCase(byLast.get(i).lastName) <= 0);

        ((SearchView) activity.findViewById(R.id.search_customer)).setQuery("olivia", false);
        // The lowercase query must narrow the list to exactly one customer, whose last name is
        // then checked; clearing the query afterwards brings back the full list for the refresh
        // step.
        Wait.until(() -> customers(list).size() == 1);
        assertEquals("Wilson", customers(list).get(0).lastName);
        ((SearchView) activity.findViewById(R.id.search_customer)).setQuery("", false);

        // This customer is written directly into the store, outside the app, so the wait below
        // passes only once onRefresh has loaded it from the server.
        server.store().put("customer", new JSONObject().put("firstName", "Yara").put("lastName", "Young"));
        list.onRefresh();
        Wait.until(() -> customers(list).stream().anyMatch(c -> "Yara".equals(c.firstName)));
    }

    @Test
    public void addRefusesAnEmptyNameThenSavesAndOpens() {
        ApiServer server = Session.login();
        CustomerListActivity activity = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
        // addCustomer shows the edit dialog under the tag CustomerEditDialog, which Session.dialog
        // then fetches.
        activity.addCustomer();
        CustomerEditDialog dialog = Session.dialog(activity.getSupportFragmentManager(), "CustomerEditDialog");
        // The store count is taken before Save is pressed on the empty form; afterwards the dialog
        // must still be showing and the count unchanged, which means an empty name is refused.
        int before = server.store().all("customer").size();
        Session.click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(before, server.store().all("customer").size());

        dialog.setFieldValue("firstName", "Zoe");
        dialog.setFieldValue("lastName", "Quinn");
        Session.click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        // With both names filled in, Save must store the customer and also start an activity,
        // which is checked to be the detail screen.
        Wait.until(() -> stored(server, "customer", "firstName", "Zoe") != null);
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerDetailActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aNewCustomersMarketingConsentIsSaved() throws Exception {
        ApiServer server = Session.login();
        // Reads the logged-in location's record and stores a copy with marketing consent enabled.
        // Because the copy is made through toString, the original object stays untouched, and
        // finally can put it back exactly.
        JSONObject location = server.store().get("location", DataManager.getInstance().getAuthInfo().location.idLocation);
        server.store().put("location", new JSONObject(location.toString()).put("customerMarketingConsentEnabled", true)
                .put("customerMarketingConsentTitle", "News").put("customerMarketingConsentAcceptLabel", "Send me offers"));
        try {
            // Logs in a second time after the location change, so the dialog below is built in a
            // session started from the updated record.
            Session.login();
            CustomerListActivity activity = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
            activity.addCustomer();
            CustomerEditDialog dialog = Session.dialog(activity.getSupportFragmentManager(), "CustomerEditDialog");
            dialog.setFieldValue("firstName", "Maya");
            dialog.setFieldValue("lastName", "Consent");
            // The consent control is found in the dialog window by using the field object from
            // getField as the view tag, then clicked to accept.
            dialog.getDialog().getWindow().getDecorView().findViewWithTag(dialog.getField("acceptMarketingConsent")).performClick();
            Session.click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
            Wait.until(() -> stored(server, "customer", "lastName", "Consent") != null);
            // optBoolean gives false for a missing key, so this fails unless the saved record
            // carries acceptMarketingConsent as true.
            assertTrue(stored(server, "customer", "lastName", "Consent").optBoolean("acceptMarketingConsent"));
        } finally {
            // Puts the original location back even when an assertion above fails.
            server.store().put("location", location);
        }
    }

    @Test
    public void opensEditsDeletesAndMerges() {
        ApiServer server = Session.login();
        // Two customers with the same first name: one is edited and kept, the other is merged into
        // it.
        Customer kept = newCustomer("Kim", "Keeper");
        Customer other = newCustomer("Kim", "Duplicate");
        CustomerDetailActivity activity = openDetail(kept);

        // editCustomer shows its dialog in the detail fragment's child fragment manager, not the
        // activity's; the wait reads the company field from the stored record by id.
        detail(activity).editCustomer();
        CustomerEditDialog edit = Session.dialog(detail(activity).getChildFragmentManager(), "CustomerEditDialog");
        edit.setFieldValue("company", "Keeper Co");
        Session.click(edit.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> "Keeper Co".equals(server.store().get("customer", kept.idCustomer).optString("company")));

        ArrayList<Customer> merged = new ArrayList<>();
        merged.add(other);
        // The merge is called on the model directly; afterwards the merged-away customer must be
        // gone from the store.
        Session.<ServiceResponse>call(h -> kept.merge(merged, h));
        assertEquals(null, server.store().get("customer", other.idCustomer));

        // openDeleteDialog raises a confirmation alert; confirming it must finish the activity and
        // remove the kept customer from the store.
        detail(activity).openDeleteDialog();
        Session.confirmLatestAlert();
        Wait.until(activity::isFinishing);
        assertEquals(null, server.store().get("customer", kept.idCustomer));
    }

    @Test
    public void callsTextsAndEmailsFromTheInfoTab() {
        Session.login();
        CustomerDetailActivity activity = openDetail(customer("Emma"));
        CustomerInfoFragment info = (CustomerInfoFragment) tab(activity, 0);
        GroupedTableFragment.GroupedTableAdapter adapter = info.getGroupedTableAdapter();
        // A view is built for the mobile row, with the real ListView as parent, before the row is
        // selected; selecting the row opens a popup menu.
        int mobile = rowWithText(adapter, "Mobile / Cell");
        ListView listView = info.getView().findViewById(R.id.list);
        adapter.getView(mobile, null, listView);

        adapter.getItem(mobile).selected();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the call item and must start a dial
        // intent carrying the customer's mobile number; the SMS item must start an intent with the
        // sms scheme.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_phone_call));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("555 0201", call.getData().getSchemeSpecificPart());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_phone_sms));
        assertEquals("sms", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // Selecting the email row starts a chooser, so the email intent itself is read from the
        // chooser's EXTRA_INTENT and its first recipient is checked.
        adapter.getItem(rowWithText(adapter, "Email")).selected();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("emma@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void addsEditsAndDeletesNotes() {
        ApiServer server = Session.login();
        Customer customer = newCustomer("Nora", "Notes");
        // Notes are set to an empty list before the customer goes into the intent, so the screen
        // starts without note rows; the wait for exactly one row relies on this.
        customer.customerNotes = new ArrayList<>();
        CustomerNotesActivity activity = Robolectric.buildActivity(CustomerNotesActivity.class,
                new Intent().putExtra("customer", customer)).setup().get();

        // The add menu item opens the note dialog, and Save must store a note with the given
        // content.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        CustomerNoteEditDialog add = Session.dialog(activity.getSupportFragmentManager(), "CustomerNoteEditDialog");
        add.setFieldValue("content", "Likes tea");
        Session.click(add.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> stored(server, "customerNote", "content", "Likes tea") != null);

        GroupedTableFragment.GroupedTableAdapter adapter = activity.getGroupedTableAdapter();
        Wait.until(() -> Session.rows(adapter).size() == 1);
        // A context-menu edit on the new note's row opens the same dialog, this time for editing.
        activity.onContextItemSelected(contextItem(R.id.action_edit, rowWithText(adapter, "Likes tea")));
        CustomerNoteEditDialog edit = Session.dialog(activity.getSupportFragmentManager(), "CustomerNoteEditDialog");
        edit.setFieldValue("content", "Likes green tea");
        Session.click(edit.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> stored(server, "customerNote", "content", "Likes green tea") != null);

        // The edited text must reach the table before the delete, because rowWithText would fail
        // while the row still shows the old text.
        Wait.until(() -> texts(adapter).contains("Likes green tea"));
        activity.onContextItemSelected(contextItem(R.id.action_delete, rowWithText(adapter, "Likes green tea")));
        // The delete is confirmed when stored no longer finds the edited content.
        Wait.until(() -> stored(server, "customerNote", "content", "Likes green tea") == null);
    }

    static List<String> texts(GroupedTableFragment.GroupedTableAdapter adapter) {
        // Short name for Session.texts, used by the many checks on row texts.
        return Session.texts(adapter);
    }

    @Test
    public void reservationsAndSalesTabsOpenNewOnes() {
        ApiServer server = Session.login();
        CustomerDetailActivity activity = openDetail(customer("Liam"));
        Fragment reservations = tab(activity, 1);
        // The reservations page's add button must start the new-reservation screen.
        reservations.getView().findViewById(R.id.action_add).performClick();
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent booking = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReservationNewActivity.class.getName(), booking.getComponent().getClassName());

        // The order count is taken first, because the sales page's add button must create one
        // order in the store as well as open the sale editor.
        int orders = server.store().all("order").size();
        Fragment sales = tab(activity, 2);
        sales.getView().findViewById(R.id.action_add).performClick();
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sale = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaleEditActivity.class.getName(), sale.getComponent().getClassName());
        assertEquals(orders + 1, server.store().all("order").size());
    }

    @Test
    public void aWalkInSaleLeavesTheSalesTabOfACustomerAlone() {
        Session.login();
        CustomerDetailActivity activity = openDetail(customer("Emma"));
        GroupedTableFragment.GroupedTableAdapter sales = ((CustomerSalesFragment) tab(activity, 2)).getGroupedTableAdapter();
        Wait.until(() -> !Session.rows(sales).isEmpty());
        List<Object> rows = Session.rows(sales);
        List<String> texts = texts(sales);

        // Saves an order with no customer set, through the model directly. The customer's sales
        // rows and their texts must then equal the snapshot taken before, showing the tab did not
        // pick up that order.
        Session.<ServiceGetResponse<Order>>call(new Order()::save);
        assertEquals(rows, Session.rows(sales));
        assertEquals(texts, texts(sales));
    }

    @Test
    public void cardsAndPassesTabListsAndSellsAPass() {
        ApiServer server = Session.login();
        CustomerDetailActivity activity = openDetail(customer("Emma"));
        CustomerCardPassFragment cards = (CustomerCardPassFragment) tab(activity, 3);
        // At least two rows must load before a pass is sold.
        Wait.until(() -> Session.rows(cards.getGroupedTableAdapter()).size() >= 2);

        int passes = server.store().all("customerPass").size();
        // newPass opens the sell dialog under the detail fragment; pressing Save with the dialog's
        // starting values must add exactly one customerPass record.
        detail(activity).newPass();
        CustomerPassEditDialog sell = Session.dialog(detail(activity).getChildFragmentManager(), "CustomerPassEditDialog");
        Session.click(sell.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> server.store().all("customerPass").size() == passes + 1);
    }

    /** A pass with 5 uses stored for the customer, as the app reads it back. */
    static CustomerPass soldPass(ApiServer server, Customer customer) throws Exception {
        // Uses the first pass in the store, so at least one must exist; an empty list throws
        // IndexOutOfBoundsException.
        long idPass = server.store().all("pass").get(0).optLong("idPass");
        server.store().put("customerPass", new JSONObject().put("idCustomer", customer.idCustomer).put("idPass", idPass).put("usesRemaining", 5).put("price", 90.0));
        // Reads the customer's cards and passes back through the model and takes the first pass.
        // Callers pass a customer created just before, so this is the pass stored above.
        CustomerPass pass = Session.<ServiceGetResponse<Customer.CardsPasses>>call(customer::cardsPasses).item.passes.get(0);
        return pass;
    }

    @Test
    public void aPassIsViewedEditedAndMadeIntoASale() throws Exception {
        ApiServer server = Session.login();
        Customer customer = newCustomer("Paula", "Pass");
        CustomerPass pass = soldPass(server, customer);
        CustomerPassViewActivity activity = Robolectric.buildActivity(CustomerPassViewActivity.class, new Intent().putExtra("customerPass", pass)).setup().get();
        CustomerPassViewFragment view = (CustomerPassViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The Create Sale row appearing marks that the view has loaded the pass.
        Wait.until(() -> texts(view.getGroupedTableAdapter()).contains("Create Sale"));

        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        CustomerPassEditDialog edit = Session.dialog(view.getChildFragmentManager(), "CustomerPassEditDialog");
        // The field is set with the double 3.0, yet the Details row must start with "3 uses
        // remaining" and the store must hold the whole number 3.
        edit.setFieldValue("usesRemaining", 3.0);
        Session.click(edit.getDialog(), AlertDialog.BUTTON_POSITIVE);
        GroupedTableFragment.GroupedTableAdapter adapter = view.getGroupedTableAdapter();
        Wait.until(() -> adapter.getItem(rowWithText(adapter, "Details")).detailText.startsWith("3 uses remaining"));
        assertEquals(3, server.store().get("customerPass", pass.idCustomerPass).optInt("usesRemaining"));

        // Create Sale must open the sale editor and create an order for this customer whose first
        // item points at the pass. It must also remove the Create Sale row and link the pass to
        // that order when the pass is read back.
        adapter.getItem(rowWithText(adapter, "Create Sale")).selected();
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SaleEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // findFirst().get() throws NoSuchElementException when no stored order belongs to the
        // customer.
        JSONObject order = server.store().all("order").stream().filter(o -> o.optLong("idCustomer") == customer.idCustomer).findFirst().get();
        assertEquals(pass.idCustomerPass.longValue(), order.getJSONArray("items").getJSONObject(0).optLong("idCustomerPass"));
        assertFalse(texts(adapter).contains("Create Sale"));
        CustomerPass reloaded = Session.<ServiceGetResponse<Customer.CardsPasses>>call(customer::cardsPasses).item.passes.get(0);
        assertEquals(order.optLong("idOrder"), reloaded.order.idOrder.longValue());
    }

    @Test
    public void aClosedPassViewNoLongerFollowsPassUpdates() throws Exception {
        ApiServer server = Session.login();
        Customer customer = newCustomer("Pia", "Closed");
        CustomerPass pass = soldPass(server, customer);
        ActivityController<CustomerPassViewActivity> controller = Robolectric.buildActivity(CustomerPassViewActivity.class, new Intent().putExtra("customerPass", pass)).setup();
        CustomerPassViewFragment view = (CustomerPassViewFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        Wait.until(() -> texts(view.getGroupedTableAdapter()).contains("Create Sale"));
        // The activity is destroyed and its rows are cleared by hand, so any row that shows up
        // again after the save below would have to come from an update reaching the destroyed
        // view.
        controller.pause().stop().destroy();
        view.getGroupedTableAdapter().removeAllItems();

        pass.usesRemaining = 4;
        Session.<ServiceGetResponse<CustomerPass>>call(pass::save);
        assertTrue(texts(view.getGroupedTableAdapter()).isEmpty());
    }

    @Test
    public void aFormIsViewedReadOnly() {
        ApiServer server = Session.login();
        Customer customer = customer("Mia");
        CustomerDetailActivity activity = openDetail(customer);
        CustomerForm blank = new CustomerForm();
        // The template is found in the store by its title, and its long id is narrowed to int for
        // idForm.
        blank.idForm = (int) stored(server, "form", "title", "Consultation form").optLong("idForm");
        blank.idCustomer = customer.idCustomer;
        // The defaults call turns the template id and customer id into the CustomerForm handed to
        // the viewer.
        CustomerForm form = Session.<ServiceGetResponse<CustomerForm>>call(blank::defaults).item;
        CustomerFormViewDialog dialog = new CustomerFormViewDialog();
        dialog.setCustomerForm(form);
        dialog.show(activity.getSupportFragmentManager(), "CustomerFormViewDialog");
        Session.dialog(activity.getSupportFragmentManager(), "CustomerFormViewDialog");
        // The viewer must list the template's title and questions and offer a delete action.
        assertTrue(texts(dialog.getAdapter()).containsAll(java.util.Arrays.asList("Consultation form", "Health", "Allergies")));
        assertNotNull(dialog.getToolbar().getMenu().findItem(R.id.action_delete));
        Session.click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        // After the positive button, the viewer must not be showing; the check passes if the
        // fragment is no longer added, has no dialog, or its dialog is hidden.
        assertFalse(dialog.isAdded() && dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void savedCardsAreAddedThroughStripeAndDeleted() throws Exception {
        // The server is started first, so the locations can be changed before
        // addAndDeleteASavedCard logs in.
        ApiServer server = TestServer.start();
        // Marks every location Stripe-connected before the card flow runs; finally sets every
        // location back to false, whether or not the flow succeeded.
        for (JSONObject location : server.store().all("location"))
            server.store().put("location", location.put("stripeConnected", true));
        try {
            addAndDeleteASavedCard(server);
        } finally {
            for (JSONObject location : server.store().all("location"))
                server.store().put("location", location.put("stripeConnected", false));
        }
    }

    static void addAndDeleteASavedCard(ApiServer server) throws Exception {
        Session.login();
        Customer customer = customer("Olivia");
        CustomerDetailActivity activity = openDetail(customer);
        GroupedTableFragment.GroupedTableAdapter tab = ((CustomerCardPassFragment) tab(activity, 3)).getGroupedTableAdapter();
        Wait.until(() -> texts(tab).contains("Credit Cards"));
        // The card count before anything is added; after the two new cards are deleted, the count
        // must match it again.
        int cards = server.store().all("customerCreditCard").size();

        // Each pass through the loop enters a number, an expiry and a CVC into the first three
        // EditText children of the card widget, presses the positive button and waits until the
        // dialog is gone or hidden.
        for (String number : new String[] {"4242424242424242", "5555555555554444"}) {
            detail(activity).newCreditCard();
            CustomerAddCreditCardStripeDialog dialog = Session.dialog(detail(activity).getChildFragmentManager(), "CustomerAddCreditCardStripeDialog");
            ViewGroup widget = find(dialog.getDialog().getWindow().getDecorView(), CardInputWidget.class);
            ((EditText) widget.getChildAt(0)).setText(number);
            ((EditText) widget.getChildAt(1)).setText("12/40");
            ((EditText) widget.getChildAt(2)).setText("123");
            Session.click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
            Wait.until(() -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
        }
        // The rows must show the brand with the last four digits of each number entered.
        Wait.until(() -> texts(tab).containsAll(java.util.Arrays.asList("Visa (4242)", "MasterCard (4444)")));

        ServiceGetResponse<Customer.CardsPasses> saved = Session.call(customer::cardsPasses);
        // Deletes the first two cards of the read-back list through the model; the count check
        // then passes only if these are the two cards added above.
        for (CustomerCreditCard card : saved.item.creditCards.subList(0, 2)) Session.<ServiceResponse>call(h -> customer.deleteCreditCard(card, h));
        assertEquals(cards, server.store().all("customerCreditCard").size());
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V find(View root, Class<V> type) {
        // Depth-first, pre-order search: returns root itself if it has the type, otherwise the
        // first match found among the children in index order, or null when there is none. The
        // unchecked cast is backed by the isInstance check.
        if (type.isInstance(root)) return (V) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void formsAreFilledRequestedReopenedAndDeleted() {
        ApiServer server = Session.login();
        Customer customer = customer("Mia");
        CustomerDetailActivity activity = openDetail(customer);
        // Brings up the forms page before forms are created from the detail screen.
        tab(activity, 4);

        // With newForm(false) the form is filled in now: the picker's positive button leads to the
        // edit dialog, consent is accepted, and saving must store a form for this customer.
        detail(activity).newForm(false);
        CustomerFormNewDialog pick = Session.dialog(detail(activity).getChildFragmentManager(), "CustomerFormNewDialog");
        Session.click(pick.getDialog(), AlertDialog.BUTTON_POSITIVE);
        CustomerFormEditDialog fill = Session.dialog(detail(activity).getChildFragmentManager(), "CustomerFormEditDialog");
        fill.setFieldValue("acceptConsent", true);
        Session.click(fill.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> server.store().all("customerForm").stream().anyMatch(f -> f.optLong("idCustomer") == customer.idCustomer));

        int before = server.store().all("customerForm").size();
        // With newForm(true) a form is requested instead; pressing the picker's button is enough
        // to add one customerForm record.
        detail(activity).newForm(true);
        CustomerFormNewDialog request = Session.dialog(detail(activity).getChildFragmentManager(), "CustomerFormNewDialog");
        Session.click(request.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> server.store().all("customerForm").size() == before + 1);

        ServiceListResponse<CustomerForm> forms = Session.call(customer::forms);
        // The first listed form is reopened, marked for an update and emailed, in that order, then
        // deleted, after which the store has no record with its id.
        CustomerForm form = forms.items.get(0);
        Session.<ServiceGetResponse<CustomerForm>>call(form::reopen);
        Session.<ServiceGetResponse<CustomerForm>>call(form::requestUpdate);
        Session.<ServiceResponse>call(form::email);
        Session.<ServiceResponse>call(form::delete);
        assertEquals(null, server.store().get("customerForm", form.idCustomerForm));
    }

    @Test
    public void aSavedFormShowsItsAnswersInTheTabAndTheViewer() {
        Session.login();
        CustomerDetailActivity activity = openDetail(newCustomer("Fay", "Answers"));
        GroupedTableFragment.GroupedTableAdapter tab = ((CustomerFormsFragment) tab(activity, 4)).getGroupedTableAdapter();
        detail(activity).newForm(false);
        CustomerFormNewDialog pick = Session.dialog(detail(activity).getChildFragmentManager(), "CustomerFormNewDialog");
        Session.click(pick.getDialog(), AlertDialog.BUTTON_POSITIVE);
        CustomerFormEditDialog fill = Session.dialog(detail(activity).getChildFragmentManager(), "CustomerFormEditDialog");
        // Answers are set by field key: formItem:2 gets text, and for formItem:3 the first child
        // of its tagged view group is clicked, which the checks below read back as Yes.
        fill.setFieldValue("formItem:2", "Peanuts");
        ((ViewGroup) fill.getDialog().getWindow().getDecorView().findViewWithTag(fill.getField("formItem:3"))).getChildAt(0).performClick(); // Yes
        fill.setFieldValue("acceptConsent", true);
        Session.click(fill.getDialog(), AlertDialog.BUTTON_POSITIVE);
        // The tab must list each question with its answer as the detail text.
        Wait.until(() -> texts(tab).contains("Allergies"));
        assertEquals("Peanuts", tab.getItem(rowWithText(tab, "Allergies")).detailText);
        assertEquals("Yes", tab.getItem(rowWithText(tab, "Are you pregnant?")).detailText);

        CustomerFormViewDialog viewer = new CustomerFormViewDialog();
        // The viewer gets the form held in the Allergies row's userInfo, so it shows the saved
        // answers as the tab holds them.
        viewer.setCustomerForm((CustomerForm) tab.getItem(rowWithText(tab, "Allergies")).userInfo);
        viewer.show(activity.getSupportFragmentManager(), "CustomerFormViewDialog");
        Session.dialog(activity.getSupportFragmentManager(), "CustomerFormViewDialog");
        assertEquals("Peanuts", viewer.getAdapter().getItem(rowWithText(viewer.getAdapter(), "Allergies")).detailText);
        assertEquals("Yes", viewer.getAdapter().getItem(rowWithText(viewer.getAdapter(), "Are you pregnant?")).detailText);
    }

    @Test
    public void photosAreAddedListedAndViewed() throws Exception {
        Session.login();
        Customer customer = customer("Noah");
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // The temp file is uploaded with a caption through the model, and the response must carry
        // that caption back.
        ServiceGetResponse<Photo> added = Session.call(h -> customer.addPhoto("Before", file, h));
        assertEquals("Before", added.item.caption);

        ServiceListResponse<Photo> photos = Session.call(customer::photos);
        assertFalse(photos.items.isEmpty());
        // The listed photos and start index 0 go to the viewer, whose pager must have one page for
        // each photo.
        Intent intent = new Intent().putExtra("photos", photos.items).putExtra("startIndex", 0);
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        assertEquals(photos.items.size(), ((androidx.viewpager.widget.ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void photosAreAddedWithACaptionFromTheGalleryAndTheCamera() throws Exception {
        Session.login();
        Customer customer = newCustomer("Pete", "Photo");
        CustomerDetailActivity activity = openDetail(customer);
        View tab = tab(activity, 5).getView();
        androidx.recyclerview.widget.RecyclerView grid = tab.findViewById(R.id.photos);
        // The grid's adapter is set only after the tab has loaded, so the item counts below are
        // read from it.
        Wait.until(() -> grid.getAdapter() != null);
        File picked = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        int[] menuItems = {R.id.action_select_from_gallery, R.id.action_take_photo};
        // Runs once for the gallery item and once for the camera item. Each must start an activity
        // for result, and the test feeds the result back by hand.
        for (int i = 0; i < menuItems.length; i++) {
            tab.findViewById(R.id.action_add).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItems[i]));
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            Intent result = new Intent().setData(android.net.Uri.fromFile(picked));
            // For the camera, the request must be an image-capture intent. The picked file is
            // copied to temp/photo_capture.jpg under the files dir and the result carries no
            // intent, so the photo reaches the app only as that file.
            if (menuItems[i] == R.id.action_take_photo) {
                assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
                java.nio.file.Files.copy(picked.toPath(), new File(activity.getFilesDir(), "temp/photo_capture.jpg").toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                result = null;
            }
            shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, result);
            Wait.until(() -> true);
            // The caption prompt is the latest dialog; its first EditText gets "Caption " plus the
            // pass index before the positive button is pressed.
            androidx.appcompat.app.AlertDialog caption = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            find(caption.getWindow().getDecorView(), EditText.class).setText("Caption " + i);
            caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Copied into a local because the lambda cannot capture i, which changes on each pass.
            int count = i + 1;
            Wait.until(() -> grid.getAdapter().getItemCount() == count);
        }
        ServiceListResponse<Photo> photos = Session.call(customer::photos);
        // The list comes back newest first: the camera photo, captioned in the second pass, comes
        // before the gallery one.
        assertEquals("Caption 1", photos.items.get(0).caption);
        assertEquals("Caption 0", photos.items.get(1).caption);
    }

    @Test
    public void statsTabShowsCountsAndTheSummaryPrints() {
        Session.login();
        // Resets the simulated printer and selects it with the arguments shown, so the output of
        // printCustomer can be checked through SimulatedPrinter.printedImages.
        SimulatedPrinter.reset();
        PrinterManager.setPrinter(PrinterManager.TYPE_STAR, SimulatedPrinter.portName, "", "StarGraphic", 576);
        CustomerDetailActivity activity = openDetail(customer("Emma"));
        CustomerStatsFragment stats = (CustomerStatsFragment) tab(activity, 6);
        // The Reservations row must appear in the stats table before the summary is printed.
        Wait.until(() -> texts(stats.getGroupedTableAdapter()).contains("Reservations"));
        detail(activity).printCustomer();
        Wait.until(() -> !SimulatedPrinter.printedImages().isEmpty());
    }

    @Test
    public void pickCustomerDialogReturnsTheTappedCustomer() {
        Session.login();
        ActivityController<CustomerListActivity> controller = Robolectric.buildActivity(CustomerListActivity.class).setup();
        // A one-element array lets the callback lambda record the picked customer, because a
        // lambda cannot assign a local variable.
        Customer[] picked = new Customer[1];
        CustomerSelectorDialog dialog = new CustomerSelectorDialog();
        dialog.show(controller.get().getSupportFragmentManager(), "CustomerSelectorDialog", customer -> picked[0] = customer);
        // Waits until the dialog's selector fragment exists and holds at least five customers.
        Wait.until(() -> dialog.mCustomerSelectorFragment != null && customers(dialog.mCustomerSelectorFragment).size() >= 5);
        GroupedTableFragment.GroupedTableAdapter adapter = dialog.mCustomerSelectorFragment.getGroupedTableAdapter();
        // Selects the first row whose userInfo is a Customer and stops; the callback must then
        // have received a customer.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).userInfo instanceof Customer) {
                adapter.getItem(i).selected();
                break;
            }
        }
        assertNotNull(picked[0]);
    }
}

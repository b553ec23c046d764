/*
 * Drives the Manage tab's screens under Robolectric and checks each job against the records in
 * ApiServer's store. Every test starts with Session.login(). Most tests open SettingListActivity,
 * select a titled row, and build the activity named by the Intent that selection started.
 * recordJobs is the shared path for a record type, given the model name and the field holding its
 * name. The other tests cover preferences, list refresh, employees, product inventory dialogs
 * (including recreation), gift cards and printing through SimulatedPrinter.
 */
package com.torrovik.manager.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.PreferencesUtil;
import com.torrovik.manager.R;
import com.torrovik.manager.Wait;
import com.starmicronics.stario.SimulatedPrinter;
import com.torrovik.manager.customer.CustomerSelectorDialog;
import com.torrovik.manager.customer.CustomerSelectorFragment;
import com.torrovik.manager.customer.Session;
import com.torrovik.manager.manage.giftCard.GiftCardDetailActivity;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.manage.employee.EmployeeListActivity;
import com.torrovik.manager.manage.giftCard.GiftCardNewDialog;
import com.torrovik.manager.manage.product.ProductAdjustInventoryDialog;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.GiftCard;
import com.torrovik.manager.service.Pass;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.ProductCategory;
import com.torrovik.manager.service.ProductInventoryTransaction;
import com.torrovik.manager.service.ReservationStatusType;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceCategory;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.Tax;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ApiServer;

/** The Manage tab's jobs through the app's settings screens and models, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ManageJobsTest {

    /**
     * Returns the settings row whose title matches exactly, skipping any row that is not a
     * SettingItem. A missing title fails with an AssertionError naming it, so a renamed setting
     * fails here rather than as a null further on.
     */
    static SettingListFragment.SettingItem settingItem(SettingListFragment list, String title) {
        for (Object o : Session.rows(list.getGroupedTableAdapter()))
            if (o instanceof SettingListFragment.SettingItem && title.equals(((SettingListFragment.SettingItem) o).title))
                return (SettingListFragment.SettingItem) o;
        throw new AssertionError("no setting " + title);
    }

    /**
     * Each call builds a new SettingListActivity and runs it through setup(), which creates,
     * starts and resumes it, so its fragments exist when it returns.
     */
    static SettingListActivity settings() {
        return Robolectric.buildActivity(SettingListActivity.class).setup().get();
    }

    /**
     * The list fragment is found by its container id in the support fragment manager, so it exists
     * only after setup() has run.
     */
    static SettingListFragment settingList(SettingListActivity activity) {
        return (SettingListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.setting_list);
    }

    /** Lists, creates (refusing an empty name), views, edits and deletes one record type. */
    @SuppressWarnings("unchecked")
    static void recordJobs(ApiServer server, String title, String model, String nameField) {
        SettingListActivity home = settings();
        SettingListFragment.SettingItem item = settingItem(settingList(home), title);
        home.onItemSelected(item);
        // Robolectric's getNextStartedActivity removes the Intent from the queue, so later checks
        // on this activity only see activities started afterwards.
        Intent listIntent = shadowOf(home).getNextStartedActivity();
        // The list, detail and edit classes all come from the SettingItem, which lets one helper
        // serve every record type. The home screen's Intent is passed through unchanged.
        SettingItemListActivity<ServiceModel> list = (SettingItemListActivity<ServiceModel>) Robolectric
                .buildActivity(item.listActivityClass, listIntent).setup().get();
        SettingItemListFragment<ServiceModel> listFragment = (SettingItemListFragment<ServiceModel>)
                list.getSupportFragmentManager().findFragmentById(R.id.setting_item_list_container);
        // The store count is taken before any change and is the baseline for every later check.
        // The list must then show exactly that many rows.
        int stored = server.store().all(model).size();
        Wait.until(() -> Session.rows(listFragment.getGroupedTableAdapter()).size() == stored);

        // First the name is left empty: the positive click must raise an alert, which is
        // dismissed. The edit dialog must stay open and the store count must not change.
        list.openNewDialog();
        SettingItemEditDialog<ServiceModel> add = Session.dialog(list.getSupportFragmentManager(), "SettingItemEditDialogInterface");
        add.setFieldValue(nameField, "");
        Session.click(add.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Session.awaitAlert().dismiss();
        assertTrue(add.getDialog().isShowing());
        assertEquals(stored, server.store().all(model).size());
        add.setFieldValue(nameField, "New " + title);
        Session.click(add.getDialog(), AlertDialog.BUTTON_POSITIVE);
        // If the wait for the new record fails, the message of the latest alert is added to the
        // error, or an empty string if none was shown, so the reason the save was refused appears
        // in the failure.
        try {
            Wait.until(() -> server.store().all(model).size() == stored + 1);
        } catch (AssertionError e) {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            throw new AssertionError(title + " not saved: " + (shown == null ? "" : shadowOf(shown).getMessage()), e);
        }

        // Saving a new record opens its detail screen. The test waits until that Intent is queued
        // before taking it. The Intent must carry the record under "setting_item", and the
        // Intent's text is the failure message.
        Wait.until(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertNotNull(detailIntent.toString(), detailIntent.getSerializableExtra("setting_item"));
        SettingItemDetailActivity<ServiceModel> detail = (SettingItemDetailActivity<ServiceModel>) Robolectric
                .buildActivity(item.detailActivityClass, detailIntent).setup().get();
        Fragment shown = detail.getSupportFragmentManager().findFragmentById(R.id.setting_item_detail_container);
        SettingItemDetailFragment<ServiceModel> detailFragment = (SettingItemDetailFragment<ServiceModel>) shown;
        // The detail item is read only once saturated is true, so the edit below works on the
        // fully loaded record.
        Wait.until(() -> detailFragment.getItem().saturated);
        ServiceModel record = detailFragment.getItem();

        // The edit dialog is created from the item's editClass through its no-argument constructor
        // and shown on the detail activity with a no-op save callback. getDialog() stays null
        // until the fragment has built it, hence the wait.
        SettingItemEditDialog<ServiceModel> edit = (SettingItemEditDialog<ServiceModel>) newInstance(item.editClass);
        edit.setItem(record, item);
        edit.show(detail.getSupportFragmentManager(), "edit", saved -> { });
        Wait.until(() -> edit.getDialog() != null);
        edit.setFieldValue(nameField, "Renamed " + title);
        Session.click(edit.getDialog(), AlertDialog.BUTTON_POSITIVE);
        // The id is held in a local so the lambda can use it. The store is then polled until the
        // name field holds the renamed value.
        long id = record.getObjectID();
        Wait.until(() -> ("Renamed " + title).equals(server.store().get(model, id).optString(nameField)));

        // Deletion goes through the model instead of the screen, and afterwards the store must
        // return null for that id.
        Session.<ServiceResponse>call(record::delete);
        assertEquals(null, server.store().get(model, id));
    }

    /**
     * Wraps Class.newInstance so any reflective failure, such as a missing public no-argument
     * constructor, becomes a test failure instead of a checked exception.
     */
    static Object newInstance(Class type) {
        try {
            return type.newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void settingsListAppSettingsAndPolicyLinks() {
        Session.login();
        SettingListActivity activity = settings();
        SettingListFragment list = settingList(activity);
        // Selecting "App Settings" must start PreferencesActivity.
        activity.onItemSelected(settingItem(list, "App Settings"));
        Intent prefs = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), prefs.getComponent().getClassName());

        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, prefs).setup().get();
        GroupedTableFragment.GroupedTableAdapter adapter = preferences.getGroupedTableAdapter();
        // The preferences table must reach four rows. Unchecking the checkbox at index 2 must
        // store false under booking.show-daily-totals. The value is read with a default of true,
        // so only a written false passes.
        Wait.until(() -> adapter.getCount() == 4);
        ((GroupedTableFragment.GroupedTableAdapter.CheckboxFieldTableItem) adapter.getItem(2)).setValue(false);
        assertFalse(PreferencesUtil.getBoolean("booking.show-daily-totals", true));

        // Selecting "Privacy Policy" must start an ACTION_VIEW Intent whose URI ends in
        // /policy/privacy.
        activity.onItemSelected(settingItem(list, "Privacy Policy"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getData().toString().endsWith("/policy/privacy"));
    }

    @Test
    public void schedulingRecordsAreListedCreatedViewedEditedAndDeleted() {
        // All five types run against one login and one store. Each recordJobs call re-reads the
        // store count at its start and deletes its own record at its end, so earlier calls do not
        // shift the counts of later ones.
        ApiServer server = Session.login();
        recordJobs(server, "Services", "service", "title");
        recordJobs(server, "Service Categories", "serviceCategory", "name");
        recordJobs(server, "Status Types", "reservationStatusType", "name");
        recordJobs(server, "Custom Fields", "customField", "name");
        recordJobs(server, "Passes", "pass", "name");
    }

    @Test
    public void pointOfSaleRecordsAreListedCreatedViewedEditedAndDeleted() {
        // The same record path for the point-of-sale types, each keyed on its name field.
        ApiServer server = Session.login();
        recordJobs(server, "Products", "product", "name");
        recordJobs(server, "Product Categories", "productCategory", "name");
        recordJobs(server, "Taxes", "tax", "name");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refreshingTheServiceListKeepsEachCategoryOnce() {
        Session.login();
        SettingListActivity home = settings();
        SettingListFragment.SettingItem item = settingItem(settingList(home), "Services");
        home.onItemSelected(item);
        SettingItemListActivity<Service> list = (SettingItemListActivity<Service>) Robolectric
                .buildActivity(item.listActivityClass, shadowOf(home).getNextStartedActivity()).setup().get();
        SettingItemListFragment<Service> fragment = (SettingItemListFragment<Service>)
                list.getSupportFragmentManager().findFragmentById(R.id.setting_item_list_container);
        // The count is taken only after the first load has finished with at least one row. After
        // onRefresh the same count must hold; for example, 5 rows before must stay 5, not grow to
        // 10 by adding the categories again.
        Wait.until(() -> !fragment.getLoading() && !Session.rows(fragment.getGroupedTableAdapter()).isEmpty());
        int rows = Session.rows(fragment.getGroupedTableAdapter()).size();

        fragment.onRefresh();
        Wait.until(() -> !fragment.getLoading());
        assertEquals(rows, Session.rows(fragment.getGroupedTableAdapter()).size());
    }

    @Test
    public void employeesAreManagedUpToThePlanLimit() throws Exception {
        ApiServer server = Session.login();
        // The standard record path for employees, whose name field is firstName.
        recordJobs(server, "Employees", "employee", "firstName");

        // An employee is saved, then removed with delete(true, ...), after which the store must no
        // longer hold its idEmployee.
        Employee leaving = new Employee();
        leaving.firstName = "Lee";
        leaving.lastName = "Leaving";
        leaving.type = Employee.TYPE_EMPLOYEE;
        Employee saved = Session.<ServiceGetResponse<Employee>>call(leaving::save).item;
        Session.<ServiceResponse>call(h -> saved.delete(true, h));
        assertEquals(null, server.store().get("employee", saved.idEmployee));

        // The ids of employees inserted directly into the store are kept so the finally block
        // removes them even if the dialog check fails.
        java.util.List<Long> extras = new java.util.ArrayList<>();
        try {
            // Inserts type-0 employees until ten exist. For example, with 7 stored, three extras
            // are added; with ten or more, none are.
            while (server.store().all("employee").stream().filter(e -> e.optInt("type") == 0).count() < 10)
                extras.add(server.store().put("employee", new JSONObject().put("firstName", "Extra").put("lastName", "Staff").put("type", 0)).getLong("idEmployee"));
            SettingListActivity home = settings();
            home.onItemSelected(settingItem(settingList(home), "Employees"));
            EmployeeListActivity list = Robolectric.buildActivity(EmployeeListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            // With at least ten type-0 employees stored, opening the new-employee dialog must
            // still show an alert titled "Add Employee". The title is passed through
            // String.valueOf because the shadow returns a CharSequence.
            list.openNewDialog();
            Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Add Employee".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        } finally {
            for (long id : extras) server.store().delete("employee", id);
        }
    }

    @Test
    public void productInventoryIsAdjusted() {
        ApiServer server = Session.login();
        // The product named Shampoo is found in the product list. Its stock is read from the
        // store, so later values are relative: stock 10 becomes 14 after adding 4, then 11 after
        // removing 3.
        Product shampoo = null;
        ServiceListResponse<Product> products = Session.call(h -> new Product().list(h));
        for (Product p : products.items) if ("Shampoo".equals(p.name)) shampoo = p;
        long id = shampoo.idProduct;
        int stock = server.store().get("product", id).optInt("inventory");

        // A plain FragmentActivity hosts the dialog, which is given its product and its add action
        // before it is shown.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProductAdjustInventoryDialog dialog = new ProductAdjustInventoryDialog();
        dialog.setProduct(shampoo);
        dialog.setAction(ProductInventoryTransaction.ACTION_ADD);
        dialog.show(host.getSupportFragmentManager(), "ProductAdjustInventoryDialog");
        Session.dialog(host.getSupportFragmentManager(), "ProductAdjustInventoryDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.amount)).setText("4");
        Session.click(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        Wait.until(() -> server.store().get("product", id).optInt("inventory") == stock + 4);

        Product product = shampoo;
        // adjustInventory with -3 and TYPE_DAMAGED must leave the store at stock + 1, and the
        // response must carry a product.
        ServiceGetResponse<Product> removed = Session.call(h -> product.adjustInventory(-3, ProductInventoryTransaction.TYPE_DAMAGED, "", h));
        assertEquals(stock + 1, server.store().get("product", id).optInt("inventory"));
        assertNotNull(removed.item);
    }

    @Test
    public void inventoryDialogSurvivesRecreationAndRemovesStock() {
        ApiServer server = Session.login();
        Product shampoo = null;
        for (Product p : Session.<ServiceListResponse<Product>>call(h -> new Product().list(h)).items) if ("Shampoo".equals(p.name)) shampoo = p;
        long id = shampoo.idProduct;
        int stock = server.store().get("product", id).optInt("inventory");

        // The controller is kept rather than just the activity, so recreate() can rebuild the
        // host. After that, host.get() returns the new activity.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ProductAdjustInventoryDialog dialog = new ProductAdjustInventoryDialog();
        dialog.setProduct(shampoo);
        dialog.setAction(ProductInventoryTransaction.ACTION_REMOVE);
        dialog.show(host.get().getSupportFragmentManager(), "ProductAdjustInventoryDialog");
        Session.dialog(host.get().getSupportFragmentManager(), "ProductAdjustInventoryDialog");

        // After recreation the dialog must come back under the same tag, still holding its product
        // and remove action. Entering 2 must then lower the stored inventory by 2.
        host.recreate();
        ProductAdjustInventoryDialog restored = Session.dialog(host.get().getSupportFragmentManager(), "ProductAdjustInventoryDialog");
        ((EditText) restored.getDialog().findViewById(R.id.amount)).setText("2");
        Session.click(restored.getDialog(), DialogInterface.BUTTON_POSITIVE);
        Wait.until(() -> server.store().get("product", id).optInt("inventory") == stock - 2);
    }

    @Test
    public void giftCardsAreCreatedEmailedAndSold() {
        ApiServer server = Session.login();
        // Emma is picked from the customer list, and the gift card count is taken before creation.
        Customer emma = null;
        ServiceListResponse<Customer> customers = Session.call(h -> new Customer().list(h));
        for (Customer c : customers.items) if ("Emma".equals(c.firstName)) emma = c;
        int cards = server.store().all("giftCard").size();

        SettingListActivity home = settings();
        SettingListFragment.SettingItem item = settingItem(settingList(home), "Gift Cards");
        // The new-card dialog starts from the server's defaults plus Emma as the customer. Once
        // its confirmation fragment has a view, the confirm action is sent to that fragment, and
        // it must add exactly one gift card.
        ServiceGetResponse<GiftCard> defaults = Session.call(h -> new GiftCard().defaults(h));
        GiftCardNewDialog dialog = new GiftCardNewDialog();
        dialog.setItem(defaults.item, item);
        dialog.setSelectedCustomer(emma);
        dialog.show(home.getSupportFragmentManager(), "GiftCardNewDialog", saved -> { });
        Wait.until(() -> confirmation(dialog) != null);
        confirmation(dialog).onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        Wait.until(() -> server.store().all("giftCard").size() == cards + 1);

        // The new card is taken to be the listed card with the highest idGiftCard.
        GiftCard card = null;
        for (GiftCard g : Session.<ServiceListResponse<GiftCard>>call(h -> new GiftCard().list(h)).items)
            if (card == null || g.idGiftCard > card.idGiftCard) card = g;
        GiftCard created = card;
        // Emailing the card must succeed. Saving a balance of 75.0 must reach the store (within
        // 0.001), and a search by the card number must return this card first.
        Session.<ServiceResponse>call(h -> created.email("Dana", "Enjoy", "Emma", "emma@example.com", h));
        created.balance = 75.0;
        Session.<ServiceGetResponse<GiftCard>>call(created::save);
        assertEquals(75.0, server.store().get("giftCard", created.idGiftCard).optDouble("balance"), 0.001);
        ServiceListResponse<GiftCard> found = Session.call(h -> new GiftCard().search(created.number, h));
        assertEquals(created.idGiftCard, found.items.get(0).idGiftCard);
    }

    /**
     * Returns null while the dialog is not attached or its confirmation fragment has no view yet,
     * so Wait.until can poll it until the confirmation is shown.
     */
    static Fragment confirmation(GiftCardNewDialog dialog) {
        if (dialog.getHost() == null) return null;
        for (Fragment f : dialog.getChildFragmentManager().getFragments())
            if (f instanceof GiftCardNewDialog.GiftCardNewConfirmationFragment && f.getView() != null) return f;
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void giftCardDetailShowsTheCardCreatesASaleAndPrints() {
        ApiServer server = Session.login();
        // The printer is reset and selected before anything prints, so printedImages holds only
        // this test's output.
        SimulatedPrinter.reset();
        PrinterManager.setPrinter(PrinterManager.TYPE_STAR, SimulatedPrinter.portName, "", "StarGraphic", 576);
        Customer mia = null;
        for (Customer c : Session.<ServiceListResponse<Customer>>call(h -> new Customer().list(h)).items) if ("Mia".equals(c.firstName)) mia = c;
        // A card with a balance of 20.0 that does not expire is saved for Mia, and the order count
        // is taken for the sale check.
        GiftCard card = new GiftCard();
        card.balance = 20.0;
        card.expires = false;
        card.idCustomer = mia.idCustomer;
        GiftCard saved = Session.<ServiceGetResponse<GiftCard>>call(card::save).item;
        int orders = server.store().all("order").size();

        // The detail activity receives the saved card in the "giftCard" extra. Its info table is
        // the first pager page, and its rows are checked only after "Create Sale" appears.
        Intent intent = new Intent().putExtra("giftCard", saved);
        SettingItemDetailActivity<GiftCard> detail = Robolectric.buildActivity(GiftCardDetailActivity.class, intent).setup().get();
        SettingItemDetailTabbedGroupTableFragment<GiftCard> fragment = (SettingItemDetailTabbedGroupTableFragment<GiftCard>)
                detail.getSupportFragmentManager().findFragmentById(R.id.setting_item_detail_container);
        GroupedTableFragment info = (GroupedTableFragment) fragment.mSectionsPagerAdapter.getItem(0);
        Wait.until(() -> Session.texts(info.getGroupedTableAdapter()).contains("Create Sale"));
        assertTrue(Session.texts(info.getGroupedTableAdapter()).contains("Customer"));

        // Selecting Print must produce at least one printed image.
        row(info, "Print").selected();
        Wait.until(() -> !SimulatedPrinter.printedImages().isEmpty());

        // "Create Sale" opens a customer selector as a child dialog. Choosing the first customer
        // row must start SaleEditActivity and add exactly one order to the store.
        row(info, "Create Sale").selected();
        CustomerSelectorDialog pick = Session.dialog(fragment.getChildFragmentManager(), "CustomerSelectorDialog");
        Wait.until(() -> customerRow(pick) != null);
        customerRow(pick).selected();
        Wait.until(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals(SaleEditActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(orders + 1, server.store().all("order").size());
    }

    /**
     * Linear search for the first row whose text matches exactly, skipping positions where getItem
     * returns null. Fails with the text if none matches.
     */
    static GroupedTableFragment.GroupedTableAdapter.TableItem row(GroupedTableFragment table, String text) {
        GroupedTableFragment.GroupedTableAdapter adapter = table.getGroupedTableAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) != null && text.equals(adapter.getItem(i).text)) return adapter.getItem(i);
        throw new AssertionError("no row " + text);
    }

    /**
     * Looks in the selector dialog's child fragments for a CustomerSelectorFragment and returns
     * its first row whose userInfo is a Customer. Returns null until such a row exists, so it can
     * be polled.
     */
    static GroupedTableFragment.GroupedTableAdapter.TableItem customerRow(CustomerSelectorDialog dialog) {
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (!(f instanceof CustomerSelectorFragment)) continue;
            GroupedTableFragment.GroupedTableAdapter adapter = ((CustomerSelectorFragment) f).getGroupedTableAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                if (adapter.getItem(i) != null && adapter.getItem(i).userInfo instanceof Customer) return adapter.getItem(i);
        }
        return null;
    }
}

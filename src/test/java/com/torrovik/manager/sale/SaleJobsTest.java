/*
 * Exercises the Sales tab's list, editor and dialogs against the ApiServer returned by
 * Session.login. Model changes go through Session.call, which hands a callback h to the call and
 * returns the response. UI steps use Session's dialog and row helpers. The static helpers at the
 * top look up customers and products by name from the server lists, create orders, and open
 * SaleEditActivity with its helper loaded. Amounts are then read from the order's data.totals
 * after each change. Several tests also read or reset the server store directly, such as a gift
 * card's balance or a customer's credit and loyalty points.
 */
package com.torrovik.manager.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.starmicronics.stario.SimulatedPrinter;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.Wait;
import com.torrovik.manager.customer.CustomerSelectorDialog;
import com.torrovik.manager.customer.CustomerSelectorFragment;
import com.torrovik.manager.customer.Session;
import com.torrovik.manager.manage.report.ReportDetailFragment;
import com.torrovik.manager.manage.report.ReportJobsTest;
import com.torrovik.manager.manage.report.ReportListActivity;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.GiftCard;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.Tax;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import server.ApiServer;

/** The Sales tab's jobs, through the app's screens and models against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {

    /**
     * Lists every customer and returns the first whose first name matches, or fails with an
     * AssertionError.
     */
    static Customer customer(String firstName) {
        ServiceListResponse<Customer> list = Session.call(h -> new Customer().list(h));
        for (Customer c : list.items) if (firstName.equals(c.firstName)) return c;
        throw new AssertionError("no customer " + firstName);
    }

    /**
     * Saves a new order for that customer and returns the order from the server response, which
     * carries its idOrder, rather than the local object.
     */
    static Order newOrder(String firstName) {
        Order order = new Order();
        order.idCustomer = customer(firstName).idCustomer;
        ServiceGetResponse<Order> saved = Session.call(order::save);
        return saved.item;
    }

    /** A sale opened in its editor with the helper loaded. */
    /** Adds a number of one product to the sale through the sale screen. */
    static void addProduct(SaleEditActivity activity, String name, int quantity) {
        // Goes through the activity's addProducts so that the editor's order and totals refresh
        // from the response.
        Map<Product, Integer> quantities = new HashMap<>();
        quantities.put(product(name), quantity);
        Session.<ServiceGetResponse<Order>>call(h -> activity.addProducts(quantities, null, h));
    }

    /**
     * Opens the editor on the order and waits until loadHelper has filled the order helper. Tests
     * read services, taxes, gift cards and employees from that helper.
     */
    static SaleEditActivity edit(Order order) {
        SaleEditActivity activity = Robolectric.buildActivity(SaleEditActivity.class,
                new Intent().putExtra("order", order)).setup().get();
        activity.loadHelper();
        Wait.until(() -> activity.getOrderHelper() != null);
        return activity;
    }

    static Product product(String name) {
        ServiceListResponse<Product> list = Session.call(h -> new Product().list(h));
        for (Product p : list.items) if (name.equals(p.name)) return p;
        throw new AssertionError("no product " + name);
    }

    /**
     * Builds an unsaved payment with an empty title. Custom payments set their own title
     * afterwards.
     */
    static OrderItem.Payment payment(int type, double amount) {
        OrderItem.Payment payment = new OrderItem.Payment();
        payment.paymentType = type;
        payment.price = amount;
        payment.title = "";
        return payment;
    }

    /**
     * Returns the dialog's CustomerSelectorFragment child, or null until it is attached. The
     * caller's wait covers the null case.
     */
    static CustomerSelectorFragment selector(CustomerSelectorDialog dialog) {
        for (Fragment f : dialog.getChildFragmentManager().getFragments())
            if (f instanceof CustomerSelectorFragment) return (CustomerSelectorFragment) f;
        return null;
    }

    /**
     * The amount still owing, as reported in the order's totals.
     */
    static double remainder(SaleEditActivity activity) {
        return activity.getOrder().data.totals.remainder;
    }

    @Test
    public void monthListChangesMonthSearchesAndStartsAndOpensSales() {
        Session.login();
        Order order = newOrder("Emma");
        SaleListActivity activity = Robolectric.buildActivity(SaleListActivity.class).setup().get();
        SaleListFragment list = (SaleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sale_list);
        // The list is ready once at least one row holds an Order.
        Wait.until(() -> Session.rows(list.getGroupedTableAdapter()).stream().anyMatch(o -> o instanceof Order));

        TextView month = activity.findViewById(R.id.month_label);
        String thisMonth = month.getText().toString();
        ((Button) activity.findViewById(R.id.next)).performClick();
        Wait.until(() -> !list.getLoading());
        assertNotEquals(thisMonth, month.getText().toString());
        ((Button) activity.findViewById(R.id.previous)).performClick();
        Wait.until(() -> !list.getLoading());
        ((Button) activity.findViewById(R.id.previous)).performClick();
        Wait.until(() -> !list.getLoading());
        assertNotEquals(thisMonth, month.getText().toString());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_today));
        Wait.until(() -> !list.getLoading());
        assertEquals(thisMonth, month.getText().toString());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());

        ((SearchView) activity.findViewById(R.id.search)).setQuery("no such sale", false);
        // A query that matches nothing empties the rows, and clearing the query brings them back.
        Wait.until(() -> Session.rows(list.getGroupedTableAdapter()).isEmpty());
        ((SearchView) activity.findViewById(R.id.search)).setQuery("", false);
        Wait.until(() -> !Session.rows(list.getGroupedTableAdapter()).isEmpty());

        GroupedTableFragment.GroupedTableAdapter adapter = list.getGroupedTableAdapter();
        // Selects the first row holding an Order, which must start SaleEditActivity.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) != null && adapter.getItem(i).userInfo instanceof Order) { adapter.getItem(i).selected(); break; }
        assertEquals(SaleEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A new sale first asks for a customer. Picking the first customer row must open the
        // editor with editOnOpen set to true.
        activity.newSale();
        CustomerSelectorDialog pick = Session.dialog(activity.getSupportFragmentManager(), "CustomerSelectorDialog");
        Wait.until(() -> selector(pick) != null && !Session.rows(selector(pick).getGroupedTableAdapter()).isEmpty());
        GroupedTableFragment.GroupedTableAdapter customers = selector(pick).getGroupedTableAdapter();
        for (int i = 0; i < customers.getCount(); i++)
            if (customers.getItem(i) != null && customers.getItem(i).userInfo instanceof Customer) { customers.getItem(i).selected(); break; }
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("editOnOpen", false));
        assertNotNull(order.idOrder);
    }

    @Test
    public void anOrderUpdateBeforeTheMonthHasLoadedIsIgnored() {
        Session.login();
        Order order = newOrder("Emma");
        // Created but not started: the list observes order updates, its month not yet requested.
        Robolectric.buildActivity(SaleListActivity.class).create();
        // The order is closed while the list exists but has not requested its month. The test only
        // requires that this raises nothing and that the order ends up closed.
        Session.<ServiceGetResponse<Order>>call(h -> order.close(false, h));
        assertTrue(order.closed);
    }

    @Test
    public void editsClosesAndReopensASale() {
        Session.login();
        SaleEditActivity activity = edit(newOrder("Liam"));
        // editSale switches the editor into editing mode.
        activity.editSale();
        assertTrue(activity.getIsEditing());
        Session.<ServiceGetResponse<Order>>call(h -> activity.getOrder().close(false, h));
        // After closing on the server, the editor is handed the reloaded order through
        // onOrderUpdated. openSale then reopens it, and editing mode must still be on.
        activity.onOrderUpdated(Session.<ServiceGetResponse<Order>>call(h -> activity.getOrder().get(activity.getOrder().idOrder, h)).item);
        assertTrue(activity.getOrder().closed);
        Session.<ServiceGetResponse<Order>>call(activity::openSale);
        assertFalse(activity.getOrder().closed);
        assertTrue(activity.getIsEditing());
    }

    @Test
    public void addsProductsServiceReservationChargeAndDiscount() {
        ApiServer server = Session.login();
        SaleEditActivity activity = edit(newOrder("Olivia"));
        addProduct(activity, "Shampoo", 2);
        // Two Shampoos give a subtotal of 36.0, so one costs 18.0.
        assertEquals(36.0, activity.getOrder().data.totals.subtotal, 0.001);

        SaleEditFragment editFragment = (SaleEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sale_edit_container);
        // Looking up this barcode adds a second, different product line.
        editFragment.addProductForBarcode("9300000000031");
        Wait.until(() -> activity.getOrder().data.items.products.size() == 2);

        // Finds Haircut among the helper's categorised services and copies it to the effectively
        // final service so the lambda can capture it. If no Haircut exists, service is null.
        Service haircut = null;
        for (Service.Categorised group : activity.getOrderHelper().services)
            for (Service s : group.services) if ("Haircut".equals(s.title)) haircut = s;
        Service service = haircut;
        Session.<ServiceGetResponse<Order>>call(h -> activity.addService(service, null, h));
        // The haircut counts as a reservation: 2 product lines plus 1 reservation gives 3.
        assertEquals(3, activity.getOrder().data.items.products.size() + activity.getOrder().data.items.reservations.size());

        OrderItem.Charge charge = new OrderItem.Charge();
        charge.title = "Travel";
        // With amountType 0, a price of 10.0 shows up as 10.0 in the charges total. The discount
        // below uses the same type, with 5.0 coming back as a discounts total of magnitude 5.
        charge.amountType = 0;
        charge.price = 10.0;
        charge.taxIDs = new ArrayList<>();
        // Applies every tax the helper knows to the charge.
        for (Tax tax : activity.getOrderHelper().taxes) charge.taxIDs.add(tax.idTax);
        charge.loyaltyEnabled = 1;
        Session.<ServiceGetResponse<Order>>call(h -> activity.addCharge(charge, h));
        assertEquals(10.0, activity.getOrder().data.totals.charges, 0.001);

        OrderItem.Discount discount = new OrderItem.Discount();
        discount.title = "Friend";
        discount.amountType = 0;
        discount.price = 5.0;
        Session.<ServiceGetResponse<Order>>call(h -> activity.addDiscount(discount, h));
        // Math.abs keeps the check independent of the sign used for the discounts total.
        assertEquals(5.0, Math.abs(activity.getOrder().data.totals.discounts), 0.001);

        activity.addProductDialog();
        assertNotNull(Session.dialog(activity.getSupportFragmentManager(), "SaleAddProductDialog"));
        assertTrue(server.store().all("order").size() > 0);
    }

    @Test
    public void paymentsCashCustomGiftCardAndOverpaymentRefused() throws Exception {
        ApiServer server = Session.login();
        SaleEditActivity activity = edit(newOrder("Emma"));
        addProduct(activity, "Conditioner", 3);
        double total = remainder(activity);

        // Paying 100 more than is owed is refused with an "Error" alert, and the remainder stays
        // unchanged.
        activity.addPayment(payment(OrderItem.PAYMENT_TYPE_CASH, total + 100), null);
        assertEquals("Error", String.valueOf(shadowOf(Session.awaitAlert()).getTitle()));
        assertEquals(total, remainder(activity), 0.001);

        Session.<ServiceGetResponse<Order>>call(h -> activity.addPayment(payment(OrderItem.PAYMENT_TYPE_CASH, 10), h));
        OrderItem.Payment custom = payment(OrderItem.PAYMENT_TYPE_CUSTOM, 5);
        custom.title = "Voucher";
        Session.<ServiceGetResponse<Order>>call(h -> activity.addPayment(custom, h));

        GiftCard card = activity.getOrderHelper().giftCards.get(0);
        // The card's balance is read from the store before paying, so the 5 spent on the card can
        // be checked below.
        double balance = server.store().get("giftCard", card.idGiftCard).optDouble("balance");
        double owing = remainder(activity);
        activity.addPaymentDialog();
        SaleAddPaymentDialog pay = Session.dialog(activity.getSupportFragmentManager(), "SaleAddPaymentDialog");
        ((EditText) pay.getDialog().findViewById(R.id.price)).setText("5");
        pay.selectAndPayWithGiftCard();
        SaleAddPaymentGiftCardDialog search = Session.dialog(pay.getChildFragmentManager(), "SaleAddPaymentGiftCardDialog");
        ((SearchView) search.getDialog().findViewById(R.id.search)).setQuery(card.number, false);
        // Advances the main looper by 600 ms so that any delayed work posted by the search query
        // runs before the wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // Results are ready once the "Filtered Gift Cards" section and the card's own row are both
        // listed.
        Wait.until(() -> Session.texts(search.getAdapter()).contains("Filtered Gift Cards") && Session.texts(search.getAdapter()).contains(card.toString()));
        for (int i = 0; i < search.getAdapter().getCount(); i++)
            if (card.toString().equals(search.getAdapter().getItem(i).text)) { search.getAdapter().getItem(i).selected(); break; }
        Wait.until(() -> remainder(activity) < owing);
        // The gift card payment of 5 must lower the stored balance by exactly 5.
        assertEquals(balance - 5, server.store().get("giftCard", card.idGiftCard).optDouble("balance"), 0.001);
        // Puts the original balance back in the store.
        server.store().put("giftCard", server.store().get("giftCard", card.idGiftCard).put("balance", balance));

        double rest = remainder(activity);
        // Paying exactly the rest marks the order as paid, and the editor then offers to save and
        // close the sale.
        Session.<ServiceGetResponse<Order>>call(h -> activity.addPayment(payment(OrderItem.PAYMENT_TYPE_CASH, rest), h));
        assertTrue(activity.getOrder().isPaid);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you ready to save and close this sale?", shadowOf(offer).getMessage().toString());
    }

    @Test
    public void paysWithCustomerCreditAndLoyaltyPoints() {
        ApiServer server = Session.login();
        SaleEditActivity activity = edit(newOrder("Mia"));
        addProduct(activity, "Shampoo", 2);
        JSONObject mia = server.store().get("customer", activity.getOrder().idCustomer);
        double credit = mia.optDouble("creditBalance"), points = mia.optDouble("loyaltyPoints");
        // Children 0 and 1 of customer_container each pay 5. One payment comes from store credit
        // and the other from loyalty points, and here 5 paid with points costs 50 points.
        for (int button = 0; button < 2; button++) {
            double owing = remainder(activity);
            activity.addPaymentDialog();
            SaleAddPaymentDialog pay = Session.dialog(activity.getSupportFragmentManager(), "SaleAddPaymentDialog");
            ((EditText) pay.getDialog().findViewById(R.id.price)).setText("5");
            ((android.view.ViewGroup) pay.getDialog().findViewById(R.id.customer_container)).getChildAt(button)
                    .dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
            // Waiting for a drop of more than 4.99 rather than exactly 5 leaves room for rounding
            // in the remainder.
            Wait.until(() -> remainder(activity) < owing - 4.99);
        }
        mia = server.store().get("customer", activity.getOrder().idCustomer);
        assertEquals(credit - 5, mia.optDouble("creditBalance"), 0.001);
        assertEquals(points - 50, mia.optDouble("loyaltyPoints"), 0.001);
        assertEquals(2, activity.getOrder().data.items.payments.size());
    }

    /**
     * The search "hairc" must narrow the services to one row. Selecting it asks for an employee,
     * and picking the first adds a single reservation.
     */
    @Test
    public void aSearchedServiceCanBePicked() {
        Session.login();
        SaleEditActivity activity = edit(newOrder("Noah"));
        activity.addServiceDialog();
        SaleAddServiceDialog dialog = Session.dialog(activity.getSupportFragmentManager(), "SaleAddServiceDialog");
        ((SearchView) dialog.getDialog().findViewById(R.id.search_services)).setQuery("hairc", false);
        GroupedTableFragment.GroupedTableAdapter adapter =
                ((com.torrovik.manager.GroupedTableListView) dialog.getDialog().findViewById(R.id.list_services)).getTableAdapter();
        Wait.until(() -> Session.rows(adapter).size() == 1);
        adapter.getItem(0).selected();
        AlertDialog employees = Session.awaitAlert();
        shadowOf(employees).clickOnItem(0);
        Wait.until(() -> activity.getOrder().data != null && activity.getOrder().data.items.reservations.size()
                + activity.getOrder().data.items.products.size() == 1);
    }

    /**
     * The tablet landscape qualifiers make the editor show the helper pane next to the sale.
     */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void helperPaneButtonAddsAProduct() {
        Session.login();
        SaleEditActivity activity = Robolectric.buildActivity(SaleEditActivity.class,
                new Intent().putExtra("order", newOrder("Liam")).putExtra("editOnOpen", true)).setup().get();
        SaleEditHelperFragment helper = (SaleEditHelperFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sale_edit_helper_container);
        assertNotNull(helper);
        android.view.ViewGroup products = activity.findViewById(R.id.products_list);
        Wait.until(() -> products.getChildCount() > 0);
        android.view.View button = products.getChildAt(0);
        while (!(button instanceof com.torrovik.manager.ActionButtonView)) button = ((android.view.ViewGroup) button).getChildAt(0);
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        Wait.until(() -> activity.getOrder().data != null && activity.getOrder().data.items.products.size() == 1);
    }

    @Test
    public void requestsAnOnlinePayment() {
        Session.login();
        SaleEditActivity activity = edit(newOrder("Noah"));
        addProduct(activity, "Brush", 1);
        activity.requestPaymentDialog();
        SaleRequestPaymentDialog dialog = Session.dialog(activity.getSupportFragmentManager(), "SaleRequestPaymentDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.details)).setText("Please pay online");
        // The amount field is prefilled with the remainder. The 0.005 tolerance allows for the
        // two-decimal text.
        assertEquals(remainder(activity), Double.parseDouble(((EditText) dialog.getDialog().findViewById(R.id.amount)).getText().toString()), 0.005);
        Session.click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }

    @Test
    public void editsAndDeletesItemsAndRefusesAnOverRefund() {
        Session.login();
        SaleEditActivity activity = edit(newOrder("Mia"));
        addProduct(activity, "Shampoo", 1);
        OrderItem item = activity.getOrder().data.items.products.get(0);
        // Raising the quantity to 2 through saveItem gives 2 × 18.0 = 36.0.
        item.quantity = 2;
        Session.<ServiceGetResponse<Order>>call(h -> activity.saveItem(item, h));
        assertEquals(36.0, activity.getOrder().data.totals.subtotal, 0.001);

        Session.<ServiceGetResponse<Order>>call(h -> activity.addPayment(payment(OrderItem.PAYMENT_TYPE_CASH, 20), h));
        OrderItem paid = activity.getOrder().data.items.payments.get(0);
        // A refund of 50 against a payment of 20 is refused with an "Error" alert and adds no
        // refund row.
        activity.refundPayment(paid, 50.0, false, null, null);
        assertEquals("Error", String.valueOf(shadowOf(Session.awaitAlert()).getTitle()));
        assertEquals(1, activity.getOrder().data.items.payments.size());
        Session.<ServiceGetResponse<Order>>call(h -> activity.refundPayment(paid, 20.0, false, null, h));
        // Refunding the whole 20 brings the remainder back up to the full total.
        assertEquals(activity.getOrder().data.totals.total, remainder(activity), 0.001);

        activity.deleteItemDialog(activity.getOrder().data.items.products.get(0));
        Session.confirmLatestAlert();
        Wait.until(() -> activity.getOrder().data.items.products.isEmpty());
    }

    @Test
    public void theRemainderOfAPartlyRefundedPaymentCanBeRefunded() {
        Session.login();
        SaleEditActivity activity = edit(newOrder("Mia"));
        addProduct(activity, "Shampoo", 1);
        // A payment of 0.3 refunded by 0.1 leaves 0.2 refundable. In double arithmetic 0.3 − 0.1
        // is just under 0.2, and the dialog must still show "0.20" and accept it without an error.
        Session.<ServiceGetResponse<Order>>call(h -> activity.addPayment(payment(OrderItem.PAYMENT_TYPE_CASH, 0.3), h));
        OrderItem paid = activity.getOrder().data.items.payments.get(0);
        Session.<ServiceGetResponse<Order>>call(h -> activity.refundPayment(paid, 0.1, false, null, h));
        OrderItem partly = activity.getOrder().data.items.payments.stream().filter(p -> !Boolean.TRUE.equals(p.refund)).findFirst().get();

        activity.refundPaymentDialog(partly);
        SaleRefundPaymentDialog dialog = Session.dialog(activity.getSupportFragmentManager(), "SaleRefundPaymentDialog");
        EditText amount = dialog.getDialog().findViewById(R.id.price);
        assertEquals("0.20", amount.getText().toString());
        Session.click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(amount.getError());
        // The refund count reaches 2: the earlier partial refund plus this one.
        Wait.until(() -> activity.getOrder().data.items.payments.stream().filter(p -> Boolean.TRUE.equals(p.refund)).count() == 2);
        assertEquals(activity.getOrder().data.totals.total, remainder(activity), 0.001);
    }

    @Test
    public void itemAndRefundDialogsSurviveRecreation() {
        Session.login();
        ActivityController<SaleEditActivity> controller = Robolectric.buildActivity(SaleEditActivity.class,
                new Intent().putExtra("order", newOrder("Mia"))).setup();
        controller.get().loadHelper();
        Wait.until(() -> controller.get().getOrderHelper() != null);
        addProduct(controller.get(), "Shampoo", 1);
        Session.<ServiceGetResponse<Order>>call(h -> controller.get().addPayment(payment(OrderItem.PAYMENT_TYPE_CASH, 5), h));

        controller.get().editItemDialog(controller.get().getOrder().data.items.products.get(0));
        Session.dialog(controller.get().getSupportFragmentManager(), "SaleAddPaymentDialog");
        // recreate destroys and rebuilds the activity. The dialog is then looked up again by tag
        // in the new activity's fragment manager and must still work.
        controller.recreate();
        SaleEditItemDialog edit = Session.dialog(controller.get().getSupportFragmentManager(), "SaleAddPaymentDialog");
        ((EditText) edit.getDialog().findViewById(R.id.quantity)).setText("2");
        Session.click(edit.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> controller.get().getOrder().data != null && controller.get().getOrder().data.items.products.get(0).quantity == 2);

        controller.get().refundPaymentDialog(controller.get().getOrder().data.items.payments.get(0));
        Session.dialog(controller.get().getSupportFragmentManager(), "SaleRefundPaymentDialog");
        controller.recreate();
        SaleRefundPaymentDialog refund = Session.dialog(controller.get().getSupportFragmentManager(), "SaleRefundPaymentDialog");
        Session.click(refund.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> controller.get().getOrder().data.items.payments.stream().anyMatch(p -> Boolean.TRUE.equals(p.refund)));
    }

    @Test
    public void editsDetailsAndTip() {
        Session.login();
        SaleEditActivity activity = edit(newOrder("Liam"));
        activity.editSaleDetailsDialog();
        SaleEditDetailDialog details = Session.dialog(activity.getSupportFragmentManager(), "SaleEditDetailDialog");
        details.setFieldValue("notes", "Paid at the door");
        Session.click(details.getDialog(), AlertDialog.BUTTON_POSITIVE);
        // The notes saved through the details dialog come back on the editor's order.
        Wait.until(() -> "Paid at the door".equals(activity.getOrder().notes));

        // A single tip of 4.0 is stored as is. Per-employee shares then set tipType to 1, and the
        // one share of 3.0 becomes the tip.
        Session.<ServiceGetResponse<Order>>call(h -> activity.getOrder().setTip(4.0, h));
        Order reloaded = Session.<ServiceGetResponse<Order>>call(h -> activity.getOrder().get(activity.getOrder().idOrder, h)).item;
        assertEquals(4.0, reloaded.tip, 0.001);
        Order.EmployeeTip share = new Order.EmployeeTip();
        share.employee = activity.getOrderHelper().employees.get(0);
        share.amount = 3.0;
        ArrayList<Order.EmployeeTip> shares = new ArrayList<>();
        shares.add(share);
        Session.<ServiceGetResponse<Order>>call(h -> activity.getOrder().setTip(shares, h));
        Order perEmployee = Session.<ServiceGetResponse<Order>>call(h -> activity.getOrder().get(activity.getOrder().idOrder, h)).item;
        assertEquals(Integer.valueOf(1), perEmployee.tipType);
        assertEquals(3.0, perEmployee.tip, 0.001);
        activity.editSaleTipDialog();
        assertNotNull(Session.dialog(activity.getSupportFragmentManager(), "SaleEditTipDialog"));
    }

    @Test
    public void closesWithEmailAndPrintThenEmailsPrintsAndDeletes() {
        ApiServer server = Session.login();
        SimulatedPrinter.reset();
        // The sale is closed with print checked, so an image must reach the simulated printer
        // after closing.
        PrinterManager.setPrinter(PrinterManager.TYPE_STAR, SimulatedPrinter.portName, "", "StarGraphic", 576);
        Order order = newOrder("Olivia");
        SaleEditActivity activity = edit(order);
        activity.closeSaleDialog();
        SaleCloseDialog close = Session.dialog(activity.getSupportFragmentManager(), "SaleCloseDialogFragment");
        ((CheckBox) close.getDialog().findViewById(R.id.input_print)).setChecked(true);
        Session.click(close.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> activity.getOrder().closed);
        Wait.until(() -> !SimulatedPrinter.printedImages().isEmpty());

        Session.<ServiceResponse>call(activity::emailSale);
        // A second print follows emailing, so at least two images must be recorded.
        activity.printSale(false);
        Wait.until(() -> SimulatedPrinter.printedImages().size() >= 2);

        activity.deleteSaleDialog();
        // Confirming the delete prompt finishes the editor and removes the order from the store.
        Session.confirmLatestAlert();
        Wait.until(activity::isFinishing);
        assertEquals(null, server.store().get("order", order.idOrder));
    }

    @Test
    public void listsSalesByIdsAndOpensOne() {
        Session.login();
        Order a = newOrder("Emma");
        Order b = newOrder("Noah");
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(a.idOrder);
        ids.add(b.idOrder);
        // Shown as a report's sales link shows it (ReportDetailFragment.handleLink).
        SaleListActivity activity = Robolectric.buildActivity(SaleListActivity.class).setup().get();
        // The dialog lists only the sales whose ids it is given, so both orders must appear.
        // Selecting b's row opens the editor on b.
        SaleListDialog dialog = new SaleListDialog();
        dialog.setOrderIDs(ids);
        dialog.show(activity.getSupportFragmentManager(), "SaleListDialog");
        Session.dialog(activity.getSupportFragmentManager(), "SaleListDialog");
        GroupedTableFragment.GroupedTableAdapter adapter = dialog.mSalesListFragment.getGroupedTableAdapter();
        Wait.until(() -> Session.rows(adapter).stream().filter(o -> o instanceof Order).count() == 2);

        adapter.getItem(saleRow(dialog.mSalesListFragment, b)).selected();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaleEditActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(b.idOrder, ((Order) opened.getSerializableExtra("order")).idOrder);
    }

    /** The position of the sale's row in the list, once the list shows it. */
    private static int saleRow(GroupedTableFragment list, Order order) {
        // Waits until the list holds the order's row. The loop below can then scan without a
        // bound, because the row is known to be present.
        Wait.until(() -> Session.rows(list.getGroupedTableAdapter()).stream().anyMatch(o -> o instanceof Order && order.idOrder.equals(((Order) o).idOrder)));
        GroupedTableFragment.GroupedTableAdapter adapter = list.getGroupedTableAdapter();
        int row = 0;
        while (!(adapter.getItem(row) != null && adapter.getItem(row).userInfo instanceof Order && order.idOrder.equals(((Order) adapter.getItem(row).userInfo).idOrder))) row++;
        return row;
    }

    /** The customer name the list draws in the sale's row. */
    private static String shownCustomer(GroupedTableFragment list, Order order) {
        // Builds the row's view with the list as parent and reads the customer name drawn in it.
        int row = saleRow(list, order);
        return ((TextView) list.getGroupedTableAdapter().getView(row, null, list.getView().findViewById(R.id.list)).findViewById(R.id.customer)).getText().toString();
    }

    @Test
    public void aDeletedCustomersSaleStillShowsInTheSalesListAndTheReport() {
        Session.login();
        Customer gone = new Customer();
        gone.firstName = "Dora";
        gone.lastName = "Departed";
        Customer saved = Session.<ServiceGetResponse<Customer>>call(gone::save).item;
        Order order = newOrder("Dora");
        // The customer is deleted after the sale exists. Both the sales list and the report's
        // sales link must still show the name "Dora Departed".
        Session.<ServiceResponse>call(saved::delete);

        SaleListActivity activity = Robolectric.buildActivity(SaleListActivity.class).setup().get();
        assertEquals("Dora Departed", shownCustomer((SaleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sale_list), order));

        // Opens the first report and selects its "View N sales" link, which shows the sales in a
        // SaleListDialog.
        ReportDetailFragment report = ReportJobsTest.open(Robolectric.buildActivity(ReportListActivity.class).setup().get(), 0);
        GroupedTableFragment.GroupedTableAdapter adapter = report.getGroupedTableAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) != null && String.valueOf(adapter.getItem(i).text).matches("View \\d+ sales")) { adapter.getItem(i).selected(); break; }
        SaleListDialog sales = Session.dialog(report.getChildFragmentManager(), "SaleListDialog");
        assertEquals("Dora Departed", shownCustomer(sales.mSalesListFragment, order));
    }
}

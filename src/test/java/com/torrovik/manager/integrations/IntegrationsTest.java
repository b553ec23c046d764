/*
 * Robolectric tests of card processing against the test server that Session.login starts:
 * connecting Stripe through its web page, SDK set-up when bookings start, payments through Stripe,
 * Square, SumUp and PayPal Here, refunds through the sale screen's refund dialog, and finding a
 * reader. Each test logs in first, since sale(), connect() and the integrations all use that
 * session's access token and auth info. A payment is driven by calling processPayment with an
 * Outcome, playing any screen the integration starts for a result through answer(), and waiting on
 * the Outcome. refund() then works the sale editor's table and dialog the way a user would.
 */
package com.torrovik.manager.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.paypal.paypalretailsdk.PaymentDevice;
import com.paypal.paypalretailsdk.RetailSDK;
import com.paypal.paypalretailsdk.SimulatorUseCase;
import com.squareup.sdk.pos.PointOfSaleActivity;
import com.stripe.android.view.CardInputWidget;
import com.sumup.merchant.reader.api.ReaderActivity;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.Wait;
import com.torrovik.manager.booking.BookingsActivity;
import com.torrovik.manager.customer.CustomerJobsTest;
import com.torrovik.manager.customer.Session;
import com.torrovik.manager.integrations.web.WebViewDialog;
import com.torrovik.manager.manage.CardProcessingActivity;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.sale.SaleEditFragment;
import com.torrovik.manager.sale.SaleRefundPaymentDialog;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.ServiceGetResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Card processing: connect, initialise, pay, refund and find a reader, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationsTest {
    /**
     * App GUIDs that connect() places in the server's integration settings path to connect or
     * disconnect the SumUp and PayPal Here processors.
     */
    static final String SUMUP = "8fc197200f9644808e5d30468e92959b", PAYPAL_HERE = "630e82b39dd24b1891bf820fb1fa2df9";

    /** What a payment ended in: the order, or the failure. */
    static class Outcome implements Integration.PaymentCallbacks {
        /**
         * Holds the order on success or the exception on failure; it stays null until a callback
         * arrives, which is what await() waits on.
         */
        final AtomicReference<Object> result = new AtomicReference<>();
        public void onPaymentSuccess(Order order, OrderItem.Payment payment) { result.set(order); }
        /**
         * A failure reported with a null exception is still recorded, with a fresh Exception, so
         * await() does not wait forever.
         */
        public void onPaymentFailure(Exception e) { result.set(e == null ? new Exception() : e); }
        /**
         * getAndSet(null) clears the result, so one Outcome can be awaited again for a second
         * payment, as the Square and PayPal tests do after a failed attempt.
         */
        Object await() { Wait.until(() -> result.get() != null); return result.getAndSet(null); }
    }

    /** A sale for Emma with one product, open in its editor. */
    static SaleEditActivity sale() {
        Order order = new Order();
        // Keeps the id of the last customer named Emma; if there is none, idCustomer stays at its
        // default.
        for (Customer c : Session.<com.torrovik.manager.service.ServiceListResponse<Customer>>call(h -> new Customer().list(h)).items)
            if ("Emma".equals(c.firstName)) order.idCustomer = c.idCustomer;
        // The order is saved first so the server assigns its id; addProduct is then called on the
        // saved copy, giving the sale something left to pay.
        Order saved = Session.<ServiceGetResponse<Order>>call(order::save).item;
        Product product = Session.<com.torrovik.manager.service.ServiceListResponse<Product>>call(h -> new Product().list(h)).items.get(0);
        Order withProduct = Session.<ServiceGetResponse<Order>>call(h -> saved.addProduct(product, 1, null, h)).item;
        // The order reaches the editor through the "order" extra; the test then waits for the
        // order helper, because every processPayment call takes it.
        SaleEditActivity activity = Robolectric.buildActivity(SaleEditActivity.class, new Intent().putExtra("order", withProduct)).setup().get();
        activity.loadHelper();
        Wait.until(() -> activity.getOrderHelper() != null);
        return activity;
    }

    static int payments(Order order) {
        // A sale with no payments may hold a null list, counted here as 0.
        return order.data.items.payments == null ? 0 : order.data.items.payments.size();
    }

    static OrderItem lastPayment(Order order) {
        // Expects at least one payment, since it reads the final element of the list.
        return order.data.items.payments.get(order.data.items.payments.size() - 1);
    }

    /** Gets a page as the web view would: the login redirect sets the session cookie. */
    static String browse(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are turned off so the login redirect's Set-Cookie header can be read; only one
        // redirect is followed.
        c.setInstanceFollowRedirects(false);
        String cookie = null;
        if (c.getResponseCode() == 302) {
            // Only the name=value part before the first ';' is sent back; the Location header is
            // resolved against the original URL, so a relative path works.
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            c = (HttpURLConnection) new URL(new URL(url), c.getHeaderField("Location")).openConnection();
            c.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** Connects (or disconnects) a processor on the server as its connect page does, and reloads the auth info. */
    static void connect(String guid, boolean on) throws Exception {
        // The server host comes from the torrovik.apiHost system property; on picks /authenticate
        // and off picks /unauthenticate, with the session's access token URL-encoded as
        // oauth_token.
        browse(System.getProperty("torrovik.apiHost") + "/location/settings/integration/apps/" + guid + (on ? "/authenticate" : "/unauthenticate")
                + "?oauth_token=" + URLEncoder.encode(Auth.getAccessToken(), "UTF-8"));
        AtomicReference<Object> info = new AtomicReference<>();
        // Passing true asks for fresh auth info so the app sees the new connection state; an error
        // also ends the wait, but it is not rethrown here.
        DataManager.getInstance().getAuthInfo(true, new DataManager.DataHandler<Auth.Info>() {
            @Override public void onSuccess(Auth.Info back) { info.set(back); }
            @Override public void onError(Exception e) { info.set(e); }
        });
        Wait.until(() -> info.get() != null);
    }

    static GroupedTableFragment.GroupedTableAdapter.TableItem row(GroupedTableFragment.GroupedTableAdapter adapter, String section, String text) {
        // in is true only between the named section's header and the next section header, so a row
        // text shared by several sections is matched only in the named one; returns null when
        // absent.
        boolean in = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            GroupedTableFragment.GroupedTableAdapter.TableItem item = adapter.getItem(i);
            if (item instanceof GroupedTableFragment.GroupedTableAdapter.SectionItem) in = section.equals(item.text);
            else if (in && item != null && text.equals(item.text)) return item;
        }
        return null;
    }

    static Button button(View view, String text) {
        // Depth-first search of the view tree for the first Button with exactly this text;
        // contentEquals compares it as a CharSequence.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    /** Runs the activity the integration started for a result, taps the button, and hands the result back. */
    static void answer(Activity activity, Class<? extends Activity> screen, String tap, Integration integration) {
        // Waits for the integration to start its screen; getNextStartedActivityForResult then
        // takes that intent off the queue, so the next answer() call sees the next one.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The screen is built from the very intent and request code the integration sent, and its
        // result code and intent are passed back as the activity's onActivityResult would receive
        // them.
        Activity opened = Robolectric.buildActivity(screen, started.intent).setup().get();
        // With a null tap the screen is only set up and its result handed back, as for a login or
        // settings screen that finishes by itself.
        if (tap != null) button(opened.getWindow().getDecorView(), tap).performClick();
        integration.processPaymentOnActivityResult(activity, started.requestCode, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    /** Refunds the sale's last payment from its row's Refund menu through the refund dialog (which refuses more than was paid); returns the sale shown after. */
    static Order refund(SaleEditActivity activity, Order paid, String amount) {
        // Shows the paid order so its payment rows are in the table before the row is searched
        // for.
        activity.onOrderUpdated(paid);
        SaleEditFragment fragment = (SaleEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sale_edit_container);
        GroupedTableFragment.GroupedTableAdapter adapter = fragment.getGroupedTableAdapter();
        int position = 0;
        while (adapter.getItem(position) == null || adapter.getItem(position).userInfo != lastPayment(paid)) position++;
        // Opens the same refund action the row's context menu would, at that row's position.
        fragment.onContextItemSelected(CustomerJobsTest.contextItem(R.id.action_refund, position));
        SaleRefundPaymentDialog dialog = Session.dialog(activity.getSupportFragmentManager(), "SaleRefundPaymentDialog");
        assertEquals("Refund transaction with " + lastPayment(paid).customerPayment.integration().name(),
                ((TextView) dialog.getDialog().findViewById(R.id.processor_refund_label)).getText().toString());
        EditText price = dialog.getDialog().findViewById(R.id.price);
        // One more than the payment's price is over what was paid, so the dialog must put an error
        // on the field and stay open.
        price.setText(String.valueOf(lastPayment(paid).price + 1));
        Session.click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(price.getError());
        price.setText(amount);
        int before = payments(paid);
        Session.click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        // Done only when the sale has exactly one more payment and the dialog has been removed.
        Wait.until(() -> payments(activity.getOrder()) == before + 1 && !dialog.isAdded());
        assertTrue(lastPayment(activity.getOrder()).refund);
        // The refund must appear as a row under the Payments section with its display label.
        assertNotNull(row(fragment.getGroupedTableAdapter(), "Payments", lastPayment(activity.getOrder()).displayLabel));
        return activity.getOrder();
    }

    @Test
    public void cardProcessingConnectsThroughWebPageAndDisconnects() throws Exception {
        Session.login();
        CardProcessingActivity activity = Robolectric.buildActivity(CardProcessingActivity.class).setup().get();
        GroupedTableFragment.GroupedTableAdapter adapter = activity.getGroupedTableAdapter();
        // The table fills asynchronously from auth info, so the test waits for the Connected row
        // before reading it.
        Wait.until(() -> row(adapter, "Stripe", "Connected") != null);
        assertEquals("No", row(adapter, "Stripe", "Connected").detailText);

        for (String action : new String[] { "Connect", "Disconnect" }) {
            // Selecting Connect or Disconnect opens the WebViewDialog on that action's page.
            row(adapter, "Stripe", action).selected();
            WebViewDialog dialog = Session.dialog(activity.getSupportFragmentManager(), "WebViewDialog");
            String url = shadowOf((WebView) dialog.getDialog().findViewById(R.id.webview)).getLastLoadedUrl();
            // The page is fetched over HTTP with its login redirect, and the argument of its
            // integrationCallback script call is pulled out with the regex; the test then passes
            // that argument to the dialog itself in place of the page's script.
            Matcher call = Pattern.compile("TorrovikIntegration\\.integrationCallback\\('([^']*)'\\)").matcher(browse(url));
            assertTrue(call.find());
            dialog.integrationCallback(call.group(1));
            String expected = action.equals("Connect") ? "Yes" : "No";
            // Each round waits for Connected to flip to Yes or No and for the dialog to be gone,
            // so the Disconnect round starts from a closed dialog.
            Wait.until(() -> row(adapter, "Stripe", "Connected") != null && expected.equals(row(adapter, "Stripe", "Connected").detailText)
                    && activity.getSupportFragmentManager().findFragmentByTag("WebViewDialog") == null);
        }
    }

    @Test
    public void aRecreatedConnectDialogShowsTheSamePage() {
        Session.login();
        // The controller is kept so the same activity can be recreated later.
        ActivityController<CardProcessingActivity> controller = Robolectric.buildActivity(CardProcessingActivity.class).setup();
        GroupedTableFragment.GroupedTableAdapter adapter = controller.get().getGroupedTableAdapter();
        Wait.until(() -> row(adapter, "Stripe", "Connect") != null);
        row(adapter, "Stripe", "Connect").selected();
        WebViewDialog dialog = Session.dialog(controller.get().getSupportFragmentManager(), "WebViewDialog");
        String url = shadowOf((WebView) dialog.getDialog().findViewById(R.id.webview)).getLastLoadedUrl();

        // recreate destroys the activity and builds a new one; the restored dialog must reload the
        // same URL instead of starting over.
        controller.recreate();
        WebViewDialog restored = Session.dialog(controller.get().getSupportFragmentManager(), "WebViewDialog");
        assertEquals(url, shadowOf((WebView) restored.getDialog().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void integrationsInitialiseAtBookingsStart() throws Exception {
        Session.login();
        // As before the first start: neither SDK holds a context (an earlier test may have set one).
        uninitialise(RetailSDK.class, "context");
        uninitialise(com.sumup.merchant.reader.api.SumUpState.class, "prefs");
        // Grants fine location before BookingsActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(BookingsActivity.class).setup();
        // The SDK must hold the application itself, not the activity, after bookings start.
        assertEquals(RuntimeEnvironment.getApplication(), RetailSDK.getContext());
        // SumUp answers (an uninitialised SDK throws): nobody has logged in to it.
        assertEquals(false, SumUpAPI.isLoggedIn());
    }

    private static void uninitialise(Class<?> sdk, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field state = sdk.getDeclaredField(field);
        state.setAccessible(true);
        // A null receiver sets the static field, putting the SDK back in its state before any
        // initialisation.
        state.set(null, null);
    }

    @Test
    public void stripeNewCardPaymentIsAddedInvalidCardIsNotAndServerRefunds() {
        Session.login();
        SaleEditActivity activity = sale();
        Order order = activity.getOrder();
        int before = payments(order);
        // The remainder of the sale's totals is the full amount still owed, charged as one
        // payment.
        double amount = order.data.totals.remainder;
        StripeIntegration stripe = (StripeIntegration) Integration.getIntegrationForClass(StripeIntegration.class);
        Outcome outcome = new Outcome();
        stripe.processPayment(activity, activity.getSupportFragmentManager(), activity.getWindow().getDecorView(), order, activity.getOrderHelper(), amount, outcome);
        // processPayment opens a popup menu anchored on the decor view; picking New card opens the
        // card-entry dialog.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_new_card));
        StripeIntegration.ChargeNewDialog dialog = Session.dialog(activity.getSupportFragmentManager(), "SaleAddPaymentStripeDialog");
        CardInputWidget card = dialog.getDialog().findViewById(R.id.input_card);

        // An expired card is refused before anything is charged.
        ((EditText) card.getChildAt(0)).setText("4242 4242 4242 4242");
        ((EditText) card.getChildAt(1)).setText("01/20");
        ((EditText) card.getChildAt(2)).setText("123");
        Session.click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        // No callback has fired, so neither a charge nor a failure has been reported.
        assertEquals(null, outcome.result.get());

        ((EditText) card.getChildAt(1)).setText("12/39");
        Session.click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Order charged = (Order) outcome.await();
        // Reloads the order from the server so the payment count and transaction id are what the
        // server saved.
        Order paid = Session.<ServiceGetResponse<Order>>call(h -> charged.get(charged.idOrder, h)).item;
        assertEquals(before + 1, payments(paid));
        assertTrue(lastPayment(paid).customerPayment.transactionID.startsWith("tok_"));

        // Refunds 5 of the payment; the refund row's price must be 5.
        Order refunded = refund(activity, paid, "5");
        assertEquals(5.0, lastPayment(refunded).price, 0.001);
    }

    @Test
    public void squarePaymentThroughPointOfSaleRefundsAndCancelAddsNothing() {
        Session.login();
        SaleEditActivity activity = sale();
        Order order = activity.getOrder();
        int before = payments(order);
        SquareIntegration square = (SquareIntegration) Integration.getIntegrationForClass(SquareIntegration.class);
        Outcome outcome = new Outcome();

        // Square needs no anchor view, so null is passed; the amount is 10.
        square.processPayment(activity, activity.getSupportFragmentManager(), null, order, activity.getOrderHelper(), 10.0, outcome);
        // Tapping Cancel on the point-of-sale screen must end in a failure and add no payment.
        answer(activity, PointOfSaleActivity.class, "Cancel", square);
        assertTrue(outcome.await() instanceof Exception);

        square.processPayment(activity, activity.getSupportFragmentManager(), null, order, activity.getOrderHelper(), 10.0, outcome);
        answer(activity, PointOfSaleActivity.class, "Tap card", square);
        Order paid = (Order) outcome.await();
        assertEquals(before + 1, payments(paid));
        assertEquals(OrderItem.CustomerPayment.PROCESSOR_SQUARE, lastPayment(paid).customerPayment.processor);
        // Refunding 3 through the dialog must record a refund priced at 3.
        assertEquals(3.0, lastPayment(refund(activity, paid, "3")).price, 0.001);
    }

    @Test
    public void sumUpLogsInAndTakesPayment() throws Exception {
        Session.login();
        // SumUp is connected on the server before the sale is built and SumUp is initialised.
        connect(SUMUP, true);
        SaleEditActivity activity = sale();
        Order order = activity.getOrder();
        int before = payments(order);
        SumUpIntegration.initialise(activity);
        SumUpIntegration sumUp = (SumUpIntegration) Integration.getIntegrationForClass(SumUpIntegration.class);
        Outcome outcome = new Outcome();

        sumUp.processPayment(activity, activity.getSupportFragmentManager(), null, order, activity.getOrderHelper(), 10.0, outcome);
        // The first started screen is SumUp's login, handed back without a tap; only after it is
        // SumUp logged in, and the second screen takes the card.
        answer(activity, ReaderActivity.class, null, sumUp);
        assertTrue(SumUpAPI.isLoggedIn());
        answer(activity, ReaderActivity.class, "Tap card", sumUp);
        Order paid = (Order) outcome.await();
        assertEquals(before + 1, payments(paid));
        assertEquals(OrderItem.CustomerPayment.PROCESSOR_SUMUP, lastPayment(paid).customerPayment.processor);

        // Card Processing's "Show Options" opens SumUp's payment settings.
        AtomicReference<Boolean> closed = new AtomicReference<>(false);
        // The first local info label's callback opens SumUp's settings screen; its close callback
        // must run once that screen's result is handed back.
        sumUp.localInfoLabels().get(0).callback.onSelected(activity, () -> closed.set(true));
        answer(activity, ReaderActivity.class, null, sumUp);
        assertTrue(closed.get());
    }

    @Test
    public void payPalHereTakesPaymentOnSimulatedReaderRefundsItAndDeclineAddsNothing() throws Exception {
        Session.login();
        connect(PAYPAL_HERE, true);
        SaleEditActivity activity = sale();
        Order order = activity.getOrder();
        int before = payments(order);
        PayPalHereIntegration.initialise(activity, activity);
        PayPalHereIntegration payPal = (PayPalHereIntegration) Integration.getIntegrationForClass(PayPalHereIntegration.class);
        Outcome outcome = new Outcome();

        // Makes the simulated reader decline; finally restores approval so the next payment and
        // later tests are approved.
        RetailSDK.simulatorUseCase = SimulatorUseCase.CardDeclined;
        try {
            payPal.processPayment(activity, activity.getSupportFragmentManager(), null, order, activity.getOrderHelper(), 10.0, outcome);
            assertTrue(outcome.await() instanceof Exception);
        } finally {
            RetailSDK.simulatorUseCase = SimulatorUseCase.CardApproved;
        }

        payPal.processPayment(activity, activity.getSupportFragmentManager(), null, order, activity.getOrderHelper(), 10.0, outcome);
        Order paid = (Order) outcome.await();
        assertEquals(before + 1, payments(paid));
        OrderItem payment = lastPayment(paid);
        assertEquals(OrderItem.CustomerPayment.PROCESSOR_PAYPAL_HERE, payment.customerPayment.processor);
        // The approved simulated card reports 1111 as its last four digits.
        assertEquals("1111", payment.customerPayment.cardLast4);

        Order refunded = refund(activity, paid, "4");
        assertEquals(4.0, lastPayment(refunded).price, 0.001);
    }

    @Test
    public void readerIsFoundAndConnectedThroughDeviceScanner() {
        Session.login();
        Activity activity = Robolectric.buildActivity(CardProcessingActivity.class).setup().get();
        PayPalHereIntegration.initialise(activity, activity);
        AtomicReference<Object> connected = new AtomicReference<>();
        // The callback records either the exception or the device, and either one ends the wait;
        // the test then expects a PaymentDevice.
        PayPalHereIntegration.beginDeviceDetection(RetailSDK.getDeviceManager(),
                (exception, device) -> connected.set(exception != null ? exception : device));
        Wait.until(() -> connected.get() != null);
        assertTrue(connected.get() instanceof PaymentDevice);
    }
}

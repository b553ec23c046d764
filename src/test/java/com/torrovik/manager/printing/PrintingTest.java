/*
 * Exercises choosing a Star printer and its options, printing an image, opening the cash drawer
 * and reading barcodes, all through PrinterManager against SimulatedPrinter. SimulatedPrinter
 * records printed images, cuts, drawer pulses and received bytes, and the tests assert on those
 * counts. Most tests first select the simulated port with useSimulatedPrinter, then act through an
 * activity or the shared manager. Results show up after the call returns, so each check polls with
 * Wait.until instead of asserting straight away. Saved settings are read back through
 * PrinterManager's static getters.
 */
package com.torrovik.manager.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.starmicronics.stario.SimulatedPrinter;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.customer.Session;
import com.torrovik.manager.sale.SaleAddPaymentDialog;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.Wait;
import com.torrovik.manager.manage.PrintersActivity;
import com.torrovik.manager.printing.star.ModelCapability;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Printing, cash drawer and barcode reader jobs against the Star printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    /**
     * Runs before each test so that counts such as printedImages().size() == 1 or drawerPulses()
     * == 1 cover only the current test.
     */
    @Before
    public void setUp() {
        // Clears every recorded image, cut, pulse and received byte on the simulated printer.
        SimulatedPrinter.reset();
    }

    /**
     * Builds a 576-dot-wide receipt with a header, a thick line and 40 item lines, which makes it
     * taller than the 1000 rows asserted later.
     */
    private static Bitmap receipt() {
        DocumentWriter.ImageWriter writer = new DocumentWriter.ImageWriter(576);
        writer.addCenteredText("Receipt", DocumentWriter.Font.Large);
        writer.addThickLine();
        // The item prices are $0 to $39, so the Total line's $780.00 is their sum: 39 × 40 / 2 =
        // 780.
        for (int i = 0; i < 40; i++) writer.addLeftRightText("Item " + i, "$" + i + ".00", DocumentWriter.Alignment.OuterCenter);
        writer.addLeftRightText("Total", DocumentWriter.Font.BoldMedium, "$780.00", DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.LeaningRight);
        return writer.getImage();
    }

    /**
     * Selects the Star type, the simulated port, "StarGraphic" emulation and a 576-dot width. That
     * width matches the receipt's, so the printed width can be checked against 576.
     */
    private static void useSimulatedPrinter() {
        PrinterManager.setPrinter(PrinterManager.TYPE_STAR, SimulatedPrinter.portName, "", "StarGraphic", 576);
    }

    /**
     * Choosing a discovered printer opens a model list. Picking entry 3 must store the port and
     * also the emulation and image width that ModelCapability gives for index 3.
     */
    @Test
    public void printersScreenSavesChosenPrinterAndOptions() {
        PrintersActivity activity = Robolectric.setupActivity(PrintersActivity.class);
        GroupedTableFragment.GroupedTableAdapter adapter = activity.getGroupedTableAdapter();
        String label = "Star" + SimulatedPrinter.modelName + SimulatedPrinter.portName;
        // The printer row appears only once discovery finds the simulated printer. Its text is
        // "Star" followed by the model name and then the port name.
        Wait.until(() -> find(adapter, label) != null);

        find(adapter, label).selected();
        ShadowAlertDialog models = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        models.clickOnItem(3);
        assertEquals(SimulatedPrinter.portName, PrinterManager.getPort());
        assertEquals(ModelCapability.getEmulation(3).name(), PrinterManager.getEmulation());
        assertEquals(ModelCapability.getImageWidth(3), PrinterManager.getImageWidth());
        assertTrue(find(adapter, label).checked);

        // Each option is switched on by calling the row's value handler directly rather than by
        // touching a view, which is why the row is cast to a Boolean field item.
        for (String option : new String[] { "Cash Drawer", "Open Drawer after Payment", "Barcode Reader", "Barcode Reader Debug mode" })
            ((GroupedTableFragment.GroupedTableAdapter.FieldTableItem<Boolean, ?>) find(adapter, option)).handler.onValueChanged(true);
        assertTrue(PrinterManager.hasCashDrawer() && PrinterManager.shouldOpenDrawerAfterPayment()
                && PrinterManager.hasBarcodeReader() && PrinterManager.isBarcodeReaderDebugMode());
    }

    @Test
    public void printedDocumentReachesPrinterAndOpensDrawer() {
        useSimulatedPrinter();
        Activity activity = Robolectric.setupActivity(PrintersActivity.class);
        Bitmap image = receipt();
        assertTrue(image.getHeight() > 1000);

        // The final true asks for the drawer to open along with the print. The test then expects
        // exactly one image, one cut and one drawer pulse.
        PrinterManager.getSharedManager().sendImageToSelectedPrinter(activity, image, true);
        Wait.until(() -> SimulatedPrinter.printedImages().size() == 1);
        // Each printedImages() entry is an array holding the width at index 0 and the height at
        // index 1.
        assertEquals(576, SimulatedPrinter.printedImages().get(0)[0]);
        assertEquals(image.getHeight(), SimulatedPrinter.printedImages().get(0)[1]);
        assertEquals(1, SimulatedPrinter.cuts());
        assertEquals(1, SimulatedPrinter.drawerPulses());
    }

    @Test
    public void drawerOpensOnItsOwn() {
        useSimulatedPrinter();
        Activity activity = Robolectric.setupActivity(PrintersActivity.class);
        // Opening the drawer alone must pulse it once and print nothing.
        PrinterManager.getSharedManager().openDrawOnSelectedPrinter(activity);
        Wait.until(() -> SimulatedPrinter.drawerPulses() == 1);
        assertEquals(0, SimulatedPrinter.printedImages().size());
    }

    @Test
    public void drawerOpensAfterACashPaymentInASaleWhenSet() {
        // The test needs a logged-in session, a selected printer with a cash drawer, and an order
        // holding one product, so that a payment can be made in the sale editor.
        Session.login();
        useSimulatedPrinter();
        PrinterManager.setHasCashDrawer(true);
        Order order = Session.<ServiceGetResponse<Order>>call(new Order()::save).item;
        Product product = Session.<ServiceListResponse<Product>>call(h -> new Product().list(h)).items.get(0);
        Session.<ServiceGetResponse<Order>>call(h -> order.addProducts(java.util.Collections.singletonMap(product, 1), null, h));
        SaleEditActivity activity = Robolectric.buildActivity(SaleEditActivity.class, new Intent().putExtra("order", order)).setup().get();
        activity.loadHelper();
        Wait.until(() -> activity.getOrderHelper() != null);
        // No reset happens between the two rounds, so the expected pulse total is cumulative: 0
        // after the round with the setting off, then 1 after the round with it on.
        for (boolean openAfterPayment : new boolean[] { false, true }) {
            PrinterManager.setOpenDrawerAfterPayment(openAfterPayment);
            // The payment count taken before paying lets the wait below detect that exactly one
            // new payment was saved.
            int payments = activity.getOrder().data.items.payments.size();
            activity.addPaymentDialog();
            // The dialog's price is set to 1, and an ACTION_UP touch is sent to the first child of
            // system_container to pay with that button.
            SaleAddPaymentDialog pay = Session.dialog(activity.getSupportFragmentManager(), "SaleAddPaymentDialog");
            ((EditText) pay.getDialog().findViewById(R.id.price)).setText("1");
            ((ViewGroup) pay.getDialog().findViewById(R.id.system_container)).getChildAt(0)
                    .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            // The drawer is checked only after the payment is saved, because the pulse is expected
            // to follow the payment.
            Wait.until(() -> activity.getOrder().data.items.payments.size() == payments + 1);
            Wait.until(() -> SimulatedPrinter.drawerPulses() == (openAfterPayment ? 1 : 0));
        }
        assertEquals(0, SimulatedPrinter.printedImages().size());
    }

    @Test
    public void printingWithoutReachablePrinterShowsErrorWithRetry() {
        // This TCP port is never reached in the test, so the print job fails.
        PrinterManager.setPrinter(PrinterManager.TYPE_STAR, "TCP:10.9.9.9", "", "StarGraphic", 576);
        Activity activity = Robolectric.setupActivity(PrintersActivity.class);
        // Cleared so the next latest alert can only come from this print attempt.
        ShadowAlertDialog.reset();
        PrinterManager.getSharedManager().sendImageToSelectedPrinter(activity, receipt(), false);
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There was an error printing", org.robolectric.Shadows.shadowOf(error).getMessage().toString());
        // The failed job must not have sent any bytes to the simulated printer.
        assertEquals(0, SimulatedPrinter.receivedBytes().length);

        // The printer is chosen now: Retry prints.
        useSimulatedPrinter();
        // The neutral button is the retry. The print expected afterwards shows that the retry uses
        // the printer selected when it is pressed.
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Wait.until(() -> SimulatedPrinter.printedImages().size() == 1);
    }

    @Test
    public void scannedBarcodeReachesListeners() {
        useSimulatedPrinter();
        // Debug mode makes a connected reader show a toast, and reload applies the new settings,
        // so the toast below proves that the reader connected.
        PrinterManager.setHasBarcodeReader(true);
        PrinterManager.setBarcodeReaderDebugMode(true);
        PrinterManager.getSharedManager().reload();
        Wait.until(() -> ShadowToast.showedToast("Barcode reader did connect"));

        List<String> scanned = new ArrayList<>();
        // Any object works as the key: the same reference is later passed to
        // removeBarcodeReaderCallback to detach the listener.
        Object screen = new Object();
        PrinterManager.getSharedManager().addBarcodeReaderCallback(screen, scanned::add);
        SimulatedPrinter.scan("9300000000017");
        Wait.until(() -> scanned.size() == 1);
        // The listener receives the scanned text unchanged.
        assertEquals("9300000000017", scanned.get(0));
        // Detaches the listener, then closes the reader connection that reload opened.
        PrinterManager.getSharedManager().removeBarcodeReaderCallback(screen);
        PrinterManager.getSharedManager().unload();
    }

    /**
     * Returns the first row whose text equals the given text, skipping null items. It returns null
     * when there is no match, which lets the wait on discovery poll until the row appears.
     */
    private static GroupedTableFragment.GroupedTableAdapter.TableItem find(GroupedTableFragment.GroupedTableAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            GroupedTableFragment.GroupedTableAdapter.TableItem item = adapter.getItem(i);
            if (item != null && text.equals(item.text)) return item;
        }
        return null;
    }
}

/*
 * Finds Star printers and lets the user choose one to use for printing. It also exposes the drawer
 * and barcode reader options kept by PrinterManager. Each time the activity starts, a background
 * task searches four port types and collects the results into its own list. The task then hands
 * the list to mPrinters on the main thread and calls loadTable. loadTable adds one row per
 * printer, with a checkmark on the printer whose port PrinterManager has saved, followed by the
 * settings checkboxes. Picking a model for a printer saves the printer through PrinterManager and
 * rebuilds the table.
 */
package com.torrovik.manager.manage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.torrovik.manager.GroupedTableActivity;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.printing.star.ModelCapability;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;

import java.util.ArrayList;
import java.util.List;

public class PrintersActivity extends GroupedTableActivity {
    private static final String TAG = "Torrovik::" + PrintersActivity.class.getSimpleName();

    /**
     * Holds one search result. The search below fills type, modelName and portName.
     */
    public static class PrinterInfo {
        public String type = null;
        public String modelName = null;
        public String portName = null;
        public String portSettings = null;

        /**
         * Joins the fields with no separator. For example, type "Star", model "M" and port "P"
         * give the label "StarMP".
         */
        public String getInfoLabel() {
            return this.type + this.modelName + this.portName;
        }
    }

    /**
     * Printers shown by loadTable. It is only written on the main thread, in onStart and
     * onPostExecute.
     */
    private ArrayList<PrinterInfo> mPrinters = new ArrayList<PrinterInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle("Printers");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onStart() {
        super.onStart();

        registerForContextMenu(this.getGroupedTableFragment().getTable());

        // search for printers in the background
        final ProgressDialog dialog = ProgressDialog.show(this, "Loading", "Searching for printers");

        // Cleared before the search starts, so a loadTable call before the search finishes shows
        // no stale printers.
        mPrinters.clear();

        // The search runs off the main thread because it blocks while it scans ports. The settings
        // rows only appear once it has finished and loadTable runs.
        new AsyncTask<Void, Void, Void>() {
            private final ArrayList<PrinterInfo> mFound = new ArrayList<PrinterInfo>();

            @Override
            protected Void doInBackground(Void... params) {
                ArrayList<String> portList = new ArrayList<String>();

                portList.add("TCP:");       // TCP Wi-Fi and LAN
                portList.add("BT:");        // Bluetooth
                portList.add("USB:");
                portList.add("Manual:");

                List<PortInfo> list = null;


                 // Each port type is searched on its own. An exception for one type is logged and
                 // the loop goes on with the next, so printers found on the other types are still
                 // listed.
                 for (String portNo : portList) {
                    try {
                        list = StarIOPort.searchPrinter(portNo);

                        for (PortInfo info : list) {
                            PrinterInfo pinfo = new PrinterInfo();

                            pinfo.type = "Star";
                            pinfo.modelName = info.getModelName();
                            pinfo.portName = info.getPortName();

                            // Collected on the background thread into this task's own list.
                            // mPrinters is only updated from onPostExecute, which runs on the
                            // main thread after doInBackground has returned.
                            mFound.add(pinfo);
                        }

                    } catch (Exception e) {
                        Log.d(TAG, "ex: " + e.toString());
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The dialog is dismissed before the rebuild, whether or not anything was found.
                dialog.dismiss();

                mPrinters.clear();
                // Replaces rather than appends, so searches that overlap across restarts do not
                // duplicate rows.
                mPrinters.addAll(mFound);

                loadTable();
            }
        }.execute();

    }

    public void loadTable() {
        GroupedTableFragment.GroupedTableAdapter adapter = this.getGroupedTableAdapter();

        adapter.removeAllItems();

        adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Star Micronics"));

        for (final PrinterInfo printerInfo : mPrinters) {
            GroupedTableFragment.GroupedTableAdapter.TableItem<String> tableItem = adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default,
                    printerInfo.getInfoLabel(),
                    "",
                    new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem _tableItem) {
                            // get models to display
                            final String[] items = new String[ModelCapability.getModelCount().intValue()];

                            for (int i = 0; i < ModelCapability.getModelCount().intValue(); i++) {
                                items[i] =  ModelCapability.getModelTitle(i);
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(PrintersActivity.this);
                            builder.setTitle("Select Model")
                                    .setItems(items, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Log.d(TAG, "model: " + which);

                                            Log.d(TAG, "model: " + ModelCapability.getModelTitle(which));
                                            Log.d(TAG, "model: " + ModelCapability.getEmulation(which));
                                            Log.d(TAG, "model: " + ModelCapability.getPortSettings(which));
                                            Log.d(TAG, "model: " + ModelCapability.getDrawerOpenStatus(which));

                                            // The port comes from the search result, while the
                                            // settings, emulation and image width come from the
                                            // model the user picked. The model name reported by
                                            // the search is not passed on.
                                            PrinterManager.setPrinter(
                                                    "STAR",
                                                    printerInfo.portName,
                                                    ModelCapability.getPortSettings(which),
                                                    ModelCapability.getEmulation(which).name(),
                                                    ModelCapability.getImageWidth(which)

                                            );

                                            // Rebuilding moves the checkmark to the printer just
                                            // chosen.
                                            loadTable();
                                        }
                                    });


                            builder.create().show();



                        }
                    }));

            // Only the printer whose port matches the saved port is checked, so at most rows with
            // that same port show as selected.
            if (printerInfo.portName.equals(PrinterManager.getPort()) == true) {
                tableItem.checked = true;
            } else {
                tableItem.checked = false;
            }

        }

        adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Settings"));

        // Each checkbox reads its starting value from PrinterManager when the table is built. Each
        // change is written back through the matching setter after the default handling in super.
        adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.CheckboxFieldTableItem(
                "Cash Drawer",
                "cashDrawer",
                PrinterManager.hasCashDrawer(),
                new GroupedTableFragment.GroupedTableAdapter.FieldTableItem.FieldItemHandler<Boolean>() {
                    @Override
                    public void onValueChanged(Boolean value) {
                        super.onValueChanged(value);

                        PrinterManager.setHasCashDrawer(value);
                    }
                }));

        adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.CheckboxFieldTableItem(
                "Open Drawer after Payment",
                "openDrawerAfterPayment",
                PrinterManager.shouldOpenDrawerAfterPayment(),
                new GroupedTableFragment.GroupedTableAdapter.FieldTableItem.FieldItemHandler<Boolean>() {
                    @Override
                    public void onValueChanged(Boolean value) {
                        super.onValueChanged(value);

                        PrinterManager.setOpenDrawerAfterPayment(value);
                    }
                }));

        adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.CheckboxFieldTableItem(
                "Barcode Reader",
                "barcodeReader",
                PrinterManager.hasBarcodeReader(),
                new GroupedTableFragment.GroupedTableAdapter.FieldTableItem.FieldItemHandler<Boolean>() {
                    @Override
                    public void onValueChanged(Boolean value) {
                        super.onValueChanged(value);

                        PrinterManager.setHasBarcodeReader(value);
                    }
                }));

        adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.CheckboxFieldTableItem(
                "Barcode Reader Debug mode",
                "barcodeReader",
                PrinterManager.isBarcodeReaderDebugMode(),
                new GroupedTableFragment.GroupedTableAdapter.FieldTableItem.FieldItemHandler<Boolean>() {
                    @Override
                    public void onValueChanged(Boolean value) {
                        super.onValueChanged(value);

                        PrinterManager.setBarcodeReaderDebugMode(value);
                    }
                }));

    }

}

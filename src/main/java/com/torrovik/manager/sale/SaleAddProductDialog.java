/*
 * Lets the user set a quantity for each product in the order helper's catalogue and, when Add is
 * pressed, hands the whole set of chosen quantities to a caller-supplied callback. onCreateDialog
 * builds the list and the search box. reloadProducts fills the adapter either grouped by category
 * or as a flat filtered list, and each row is an AddProductItem whose up and down buttons change
 * its value. Quantities are kept in mProductQuantities, which lives through every reload, so a
 * count entered before a search is still shown after the query changes or is cleared. The order
 * helper has to be set before show, because the list is built from mOrderHelper when the dialog is
 * created.
 */
package com.torrovik.manager.sale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableListView;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SaleAddProductDialog extends SaleDialog {

    /**
     * This class only calls onSelectedProducts, always with a null employee; nothing in it calls
     * onSelectedProduct.
     */
    public interface Callbacks {
        void onSelectedProduct(Product selectedProduct, Employee employee);
        void onSelectedProducts(Map<Product, Integer> selectedProducts, Employee employee);
    }

    private Callbacks mCallbacks;
    /**
     * Maps each product to its chosen count. An entry is added or updated when a row's value
     * changes and removed when an existing entry drops to zero, so a product nobody touched has no
     * entry and its row shows 0.
     */
    private HashMap<Product, Integer> mProductQuantities = new HashMap<Product, Integer>();

    private String currentSearchQuery = null;
    private ArrayList<Customer> currentSearchResults = null;
    private GroupedTableFragment.GroupedTableAdapter mAdapter;

    /**
     * Every edit to the search text, including clearing it, rebuilds the list at once. An empty
     * string is stored as null so that reloadProducts falls back to the category view.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            if (TextUtils.isEmpty(query)) {
                currentSearchQuery = null;
            } else {
                currentSearchQuery = query;
            }
            reloadProducts();
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle b) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_sale_add_product, null);

        GroupedTableListView tableView = (GroupedTableListView) dialogView.findViewById(R.id.list_products);
        // The adapter must be taken before reloadProducts runs, because reloadProducts writes
        // straight into mAdapter.
        mAdapter = tableView.getTableAdapter();

        // No query has been typed yet, so the first fill is always the categorised list.
        reloadProducts();

        SearchView search = (SearchView) dialogView.findViewById(R.id.search_products);
        search.setOnQueryTextListener(queryListener);

        builder.setTitle("Add Product");
        builder.setView(dialogView);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The listener is null here and the real one is attached in onShow. A listener set through
        // the builder would close the AlertDialog after it runs, while one set on the button
        // itself leaves the dialog open.
        builder.setPositiveButton("Add", null);

        Dialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog has been created, which is why
                // the listener is attached on show.
                Button b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallbacks != null) {
                            Log.d("ADD PRODUCTS", "add button: " + String.valueOf(mProductQuantities));
                            // The live map is passed, not a copy, so further edits in this dialog
                            // still change what the receiver holds; the dialog is not dismissed
                            // here.
                            mCallbacks.onSelectedProducts(mProductQuantities, null);
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * The callbacks are stored before super.show so that they are in place before the Add button
     * can be pressed.
     */
    public void show(FragmentManager fm, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(fm, tag);
    }

    /**
     * Clears and refills the adapter from mOrderHelper.products. With no query it adds one section
     * header per group, followed by that group's products. With a query it adds only the matching
     * products, with no headers, and skips null groups. Each row starts from the count stored in
     * mProductQuantities, or 0 if there is none.
     */
    protected void reloadProducts() {
        if (currentSearchQuery == null) {
            // With no order helper this branch leaves the adapter as it was, whereas the search
            // branch below clears it first and so shows an empty list.
            if (mOrderHelper != null) {
                mAdapter.removeAllItems();

                for (Product.Categorised productCategorised : mOrderHelper.products) {
                    // A group with no category still gets a header, with an empty title.
                    mAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem(productCategorised.category != null ? productCategorised.category.name : ""));

                    if (productCategorised.products != null) {
                        for(final Product product : productCategorised.products) {

                            String imageURI = null;
                            Integer defaultValue = 0;

                            if (product.images != null) {
                                if (product.images.square != null) {
                                    imageURI = product.images.square;
                                }
                            }

                            // Reads back a count kept from an earlier reload; for example, 3
                            // entered before a search shows as 3 again once the query is cleared.
                            if(mProductQuantities.containsKey(product)) {
                                defaultValue = mProductQuantities.get(product);
                            }

                            // Each row gets its own handler, which captures that row's product, so
                            // every change lands on the right key in the map.
                            mAdapter.addItem(new AddProductItem(null, product, defaultValue, new GroupedTableFragment.GroupedTableAdapter.FieldTableItem.FieldItemHandler<Integer>() {

                                @Override
                                public void onValueChanged(Integer value) {
                                    super.onValueChanged(value);
                                    // Example: two up presses and then two down presses store 1,
                                    // then 2, then 1, and finally remove the entry. A value of 0
                                    // for a product that has no entry is stored as 0 rather than
                                    // skipped.
                                    if(mProductQuantities.containsKey(product) && value == 0) {
                                        mProductQuantities.remove(product);
                                    } else {
                                        mProductQuantities.put(product, value);
                                    }
                                    Log.d("ADD PRODUCTS", "mProductQuantities: " + String.valueOf(mProductQuantities));
                                }
                            }));
                        }
                    }
                }
            }
        } else {
            // The adapter is cleared before the null check, so a search with no order helper
            // leaves an empty list.
            mAdapter.removeAllItems();
            if (mOrderHelper == null) {
                return;
            }
            for (Product.Categorised productCategorised : mOrderHelper.products) {
                if (productCategorised != null) {
                    if(productCategorised.products != null) {
                        for (final Product product : productCategorised.products) {
                            // Products from every group are tested and listed together in
                            // catalogue order, with no category headers.
                            if (product.matchesQuery(currentSearchQuery)) {
                                String imageURI = null;
                                Integer defaultValue = 0;

                                if (product.images != null) {
                                    if (product.images.square != null) {
                                        imageURI = product.images.square;
                                    }
                                }

                                if(mProductQuantities.containsKey(product)) {
                                    defaultValue = mProductQuantities.get(product);
                                }

                                mAdapter.addItem(new AddProductItem(null, product, defaultValue, new GroupedTableFragment.GroupedTableAdapter.FieldTableItem.FieldItemHandler<Integer>() {
                                    @Override
                                    public void onValueChanged(Integer value) {
                                        super.onValueChanged(value);
                                        if(mProductQuantities.containsKey(product) && value == 0) {
                                            mProductQuantities.remove(product);
                                        } else {
                                            mProductQuantities.put(product, value);
                                        }
                                        Log.d("ADD PRODUCTS", "mProductQuantities: " + String.valueOf(mProductQuantities));
                                    }
                                }));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One product row. It keeps its product for the labels and holds the quantity as the base
     * class's value, which setValue also pushes to the row's text and to its callback.
     */
    public class AddProductItem extends GroupedTableFragment.GroupedTableAdapter.FieldTableItem<Integer, AddProductItem.ViewHolder> {
        private Product product;

        public AddProductItem(String displayName, Product product, Integer mValue, GroupedTableFragment.GroupedTableAdapter.FieldTableItem.FieldItemHandler<Integer> callback) {
            super(null, displayName, mValue, callback);
            this.product = product;
        }

        @Override
        public ViewHolder createViewHolder(GroupedTableFragment.GroupedTableAdapter tableAdapter, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.list_item_field_product_add, parent, false);
            ViewHolder viewHolder = new ViewHolder(v, typeGuid());

            viewHolder.downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The change is posted to the view's message queue, so it runs on the UI
                    // thread after the current click handling has returned.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // The count never goes below 0; a down press at 0 does nothing and
                            // fires no callback.
                            if(getValue() > 0) setValue(getValue() - 1);
                        }
                    });
                }
            });

            viewHolder.upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // There is no upper limit in this code, and the inventory figure in
                            // the detail label does not cap the count.
                            setValue(getValue() + 1);
                        }
                    });
                }
            });

            return viewHolder;
        }

        @Override
        public void bindViewHolder(ViewHolder holder, GroupedTableFragment.GroupedTableAdapter tableAdapter) {
            super.bindViewHolder(holder, tableAdapter);
            holder.nameLabel.setText(product.name);
            holder.detailLabel.setText("Inventory: "+product.inventory);

            if(mValue == mValue.longValue()) {
                holder.quantity.setText(String.format("%s", mValue));
            }
        }

        /**
         * The base class stores the value first. The row text, the adapter and the callback are
         * updated only while a view holder is attached; with none attached, only the stored value
         * changes.
         */
        @Override
        public void setValue(Integer value) {
            super.setValue(value);
            //update the view
            if(this.getViewHolder() != null) {
                ((ViewHolder) this.getViewHolder()).quantity.setText(String.format("%s", value));
                // Notifying the whole adapter lets every bound row redraw from current state.
                mAdapter.notifyDataSetChanged();
                // The change is reported onward only if the holder has a callback set.
                if(((ViewHolder) this.getViewHolder()).callback != null) {
                    ((ViewHolder) this.getViewHolder()).callback.onValueChanged(value);
                }
            }
        }

        /**
         * Looks up the row's labels and buttons by id once, when the holder is created, so binding
         * does not search the view again.
         */
        public class ViewHolder extends GroupedTableFragment.GroupedTableAdapter.FieldTableItem.ViewHolder {
            public TextView nameLabel;
            public TextView detailLabel;
            public TextView quantity;
            public Button downButton;
            public Button upButton;

            public ViewHolder(View itemView, String typeGUID) {
                super(itemView, typeGUID);
                nameLabel = (TextView) itemView.findViewById(R.id.label_name);
                detailLabel = (TextView) itemView.findViewById(R.id.label_detail);
                quantity = (TextView) itemView.findViewById(R.id.quantity);
                upButton = (Button) itemView.findViewById(R.id.button_up);
                downButton = (Button) itemView.findViewById(R.id.button_down);
            }
        }
    }
}

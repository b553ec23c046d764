/*
 * Shows a product's details as four tabs: Info, Inventory Control, Taxes and Image. Each tab is a
 * GroupedTableFragment whose builder reads the shared mItem when it builds its rows. Rows that
 * need the full record, such as custom fields, prices, SKU, loyalty, taxes and the image, appear
 * only when mItem.saturated is true. The inventory tab offers a popup menu that opens
 * ProductAdjustInventoryDialog for this product with the chosen action. It also lists the
 * product's past transactions, each tagged as added or removed.
 */
package com.torrovik.manager.manage.product;

import android.os.Build;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.torrovik.manager.BuildableFragment;
import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItemHandler;
import com.torrovik.manager.R;
import com.torrovik.manager.manage.SettingItemDetailTabbedGroupTableFragment;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.ProductInventoryTransaction;
import com.torrovik.manager.service.Tax;

public class ProductDetailFragment extends SettingItemDetailTabbedGroupTableFragment<Product> {
    @Override
    public void loadTabs() {
        GroupedTableFragment infoFrag = new GroupedTableFragment();
        infoFrag.setSeparatorsEnabled(false);
        // The builder is stored and run later, so it reads mItem as it is at build time, not as it
        // is when loadTabs runs.
        infoFrag.setBuilder(new BuildableFragment.Builder() {
            @Override
            public void build() {
                infoFrag.addSectionHeaderItem("Info");
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Value1, "Title", mItem.name));
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Value1, "Information", mItem.information));
                // A product without a category object shows "None" instead of failing on the
                // missing name.
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Value1, "Category", mItem.category != null ? mItem.category.name : "None"));

                // The title, information and category rows come before this check, so an
                // unsaturated item still shows them.
                if (mItem.saturated) {
                    if (mItem.customFields != null && mItem.customFields.size() > 0) {
                        infoFrag.addSectionHeaderItem("Custom Fields");
                        for (CustomField cf : mItem.customFields) {
                            infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Value1, cf.name, cf.valueLabel));
                        }
                    }

                    infoFrag.addSectionHeaderItem("Price");
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Value1, "Price", mItem.priceLabel));
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Value1, "Wholesale", mItem.wholesalePriceLabel));

                    infoFrag.addSectionHeaderItem("Inventory");
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Value1, "SKU", mItem.sku));
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Value1, "Barcode", mItem.barcode));

                    infoFrag.addSectionHeaderItem("Loyalty");
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Value1, "Enabled", mItem.loyaltyEnabled ? "Yes" : "No"));
                }

                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
            }
        });

        GroupedTableFragment inventoryFrag = new GroupedTableFragment();
        inventoryFrag.setSeparatorsEnabled(false);
        inventoryFrag.setBuilder(new BuildableFragment.Builder() {
            @Override
            public void build() {
                // Existing rows are removed first, so running this builder again replaces the
                // inventory list rather than appending a second copy.
                inventoryFrag.removeAllItems();
                // Reads inventory without a null check, so mItem.inventory must be set whenever
                // this tab is built.
                inventoryFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Default, "Inventory", mItem.inventory.toString()));

                inventoryFrag.addSectionHeaderItem("Actions");
                inventoryFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Default, "Add / Remove Inventory", null, new TableItemHandler() {
                    @Override
                    public void onSelected(TableItem tableItem) {
                        PopupMenu popup;
                        // The PopupMenu constructor that takes a gravity exists from API 19. Older
                        // devices fall back to the constructor with the default anchor alignment.
                        if (Build.VERSION.SDK_INT >= 19) {
                            popup = new PopupMenu(getActivity(), tableItem.getViewHolder().itemView, Gravity.RIGHT);
                        } else {
                            popup = new PopupMenu(getActivity(), tableItem.getViewHolder().itemView);
                        }

                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.menu_product_inventory_actions, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // A new dialog is created for each menu selection and given the
                                // current mItem before it is shown, so the dialog adjusts the same
                                // product object this tab displays.
                                ProductAdjustInventoryDialog pi = new ProductAdjustInventoryDialog();
                                pi.setProduct(mItem);
                                if (menuItem.getItemId() == R.id.action_add) {
                                    pi.setAction(ProductInventoryTransaction.ACTION_ADD);
                                } else if (menuItem.getItemId() == R.id.action_remove) {
                                    pi.setAction(ProductInventoryTransaction.ACTION_REMOVE);
                                }

                                // The dialog is shown through the child fragment manager, so it is
                                // owned by this fragment.
                                pi.show(getChildFragmentManager(), "ProductAdjustInventoryDialog");
                                return true;
                            }
                        });

                        popup.show();
                    }
                }));

                if (mItem.inventoryTransactions != null && mItem.inventoryTransactions.size() > 0) {
                    inventoryFrag.addSectionHeaderItem("Transactions");
                    for (ProductInventoryTransaction pit : mItem.inventoryTransactions) {
                        TableItem tableItem = new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Default, pit.infoLabel, DateUtils.formatDate(pit.date));

                        // Only strictly positive amounts count as added. Zero or negative amounts,
                        // for example -5 from a removal, are tagged "Removed".
                        if (pit.amount > 0) {
                            tableItem.addLabel("Added", GraphicsUtils.getColor(R.color.bootstrapSuccess));
                        } else {
                            tableItem.addLabel("Removed", GraphicsUtils.getColor(R.color.bootstrapWarning));
                        }

                        inventoryFrag.addItem(tableItem);
                    }
                }
            }
        });

        GroupedTableFragment taxesFrag = new GroupedTableFragment();
        taxesFrag.setSeparatorsEnabled(false);
        taxesFrag.setBuilder(new BuildableFragment.Builder() {
            @Override
            public void build() {
                taxesFrag.addSectionHeaderItem("Taxes");

                // For each ID in taxIDs, options.taxes is scanned until the first tax with an
                // equal idTax is found. Rows follow the order of taxIDs, and an ID with no
                // matching tax adds no row. For example, taxIDs [2, 9] with taxes only for 2 and 5
                // yields a single row.
                if (mItem.saturated && mItem.taxIDs != null) {
                    for (Integer taxID : mItem.taxIDs) {
                        for (Tax tax : mItem.options.taxes) {
                            if (tax.idTax.equals(taxID)) {
                                taxesFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(TableItem.Style.Value1, tax.name, tax.amountLabel));
                                break;
                            }
                        }
                    }
                }

                taxesFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
            }
        });

        GroupedTableFragment imageFrag = new GroupedTableFragment();
        imageFrag.setSeparatorsEnabled(false);
        imageFrag.setBuilder(new BuildableFragment.Builder() {
            @Override
            public void build() {
                if (mItem.saturated) {
                    // Only the large image variant is displayed. Without it, the tab holds just
                    // the spacer.
                    if (mItem.images != null && mItem.images.large != null) {
                        imageFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.ImageItem(null, mItem.images.large));
                    }
                }

                imageFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
            }
        });

        // The tabs appear in the order they are added here.
        addTab(new SettingItemDetailTabbedGroupTableFragment.Tab("Info", infoFrag));
        addTab(new SettingItemDetailTabbedGroupTableFragment.Tab("Inventory Control", inventoryFrag));
        addTab(new SettingItemDetailTabbedGroupTableFragment.Tab("Taxes", taxesFrag));
        addTab(new SettingItemDetailTabbedGroupTableFragment.Tab("Image", imageFrag));
    }
}

/*
 * Shows a service in three tabs, Info, Taxes and Image, each a separate GroupedTableFragment.
 * loadTabs only creates the fragments and gives each a Builder; the rows are added later, when a
 * Builder's build runs, from the current mItem. Custom fields, reminder, loyalty, online booking,
 * taxes and image are shown only when mItem.saturated is set, so a service without full detail
 * shows just its basic info, price and timings. The tabs appear in the order of the addTab calls.
 */
package com.torrovik.manager.manage.service;

import com.torrovik.manager.BuildableFragment;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemDetailTabbedGroupTableFragment;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.Tax;

public class ServiceDetailFragment extends SettingItemDetailTabbedGroupTableFragment<Service> {
    
    @Override
    public void loadTabs() {
        
        // Captured by the Builder below, which adds rows to this same fragment, so the variable is
        // final.
        final GroupedTableFragment infoFrag = new GroupedTableFragment();
        infoFrag.setSeparatorsEnabled(false);
        infoFrag.setBuilder(new BuildableFragment.Builder() {
            @Override
            public void build() {
                
                infoFrag.addSectionHeaderItem("Info");
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                        "Title", mItem.title));
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                        "Information", mItem.information));
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                        "Category", mItem.category != null ? mItem.category.name : "None"));
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                        "Customer Type", mItem.getCustomerTypeLabel()));
                
                // The section appears only for a saturated service with at least one custom field,
                // so an empty list adds no orphan header.
                if(mItem.saturated && mItem.customFields != null && mItem.customFields.size() > 0){
                    infoFrag.addSectionHeaderItem("Custom Fields");
                    for(CustomField cf : mItem.customFields){
                        infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                            cf.name, cf.valueLabel));
                    }
                }
                
                infoFrag.addSectionHeaderItem("Price");
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                        "Price", mItem.priceLabel));
                
                infoFrag.addSectionHeaderItem("Timing");
                // toString is called on duration, processing and finishing with no null check, so
                // these three must be set even when the service is not saturated.
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                        "Duration", mItem.duration.toString()));
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                        "Processing", mItem.processing.toString()));
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                        "Finishing", mItem.finishing.toString()));
                
                // The days value is dereferenced here too, but only inside this saturated branch.
                if(mItem.saturated){
                    infoFrag.addSectionHeaderItem("Next Reservation Reminder");
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                            "Enabled", mItem.nextReservationReminderEnabled ? "Yes" : "No"));
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                            "Days", mItem.nextReservationReminderDays.toString()));
                }
                if(mItem.saturated){
                    infoFrag.addSectionHeaderItem("Loyalty");
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                            "Enabled", mItem.loyaltyEnabled ? "Yes" : "No"));
                 }
                    
                 if(mItem.saturated){
                     infoFrag.addSectionHeaderItem("Online Booking");
                     infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                            "Enabled", mItem.allowInternet ? "Yes" : "No"));
                 }
                
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
                
            }
        });
        
        final GroupedTableFragment taxesFrag = new GroupedTableFragment();
        taxesFrag.setSeparatorsEnabled(false);
        taxesFrag.setBuilder(new BuildableFragment.Builder() {
            
            @Override
            public void build() {
                
                taxesFrag.addSectionHeaderItem("Taxes");
                if(mItem.saturated){
                    // Rows follow the order of taxIDs, each id looked up in options.taxes for its
                    // name and amount label. For example, taxIDs [3, 1] against options with ids
                    // 1, 2 and 3 gives a row for tax 3, then one for tax 1. An id with no matching
                    // option adds no row.
                    for(Integer taxId : mItem.taxIDs){
                        for(Tax t : mItem.options.taxes){
                            // equals compares the boxed ids by value, and the break stops at the
                            // first match, so a repeated entry in options.taxes still yields one
                            // row.
                            if(t.idTax.equals(taxId)){
                                taxesFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                                        t.name, t.amountLabel));
                                break;
                            }
                        }
                    }
                }
                
                taxesFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
                
            }
        });
        
        final GroupedTableFragment imageFrag = new GroupedTableFragment();
        imageFrag.setSeparatorsEnabled(false);
        imageFrag.setBuilder(new BuildableFragment.Builder() {
            
            @Override
            public void build() {
                // Only the large image is shown; without a saturated service or a large image URL
                // the tab holds just the spacer.
                if(mItem.saturated && mItem.images != null && mItem.images.large != null) {
                    imageFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.ImageItem(null, mItem.images.large));
                }
                    
                imageFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
                
            }
        });
        
        // Tabs appear in this order.
        addTab(new SettingItemDetailTabbedGroupTableFragment.Tab("Info", infoFrag));
        addTab(new SettingItemDetailTabbedGroupTableFragment.Tab("Taxes", taxesFrag));
        addTab(new SettingItemDetailTabbedGroupTableFragment.Tab("Image", imageFrag));
        
    }

}

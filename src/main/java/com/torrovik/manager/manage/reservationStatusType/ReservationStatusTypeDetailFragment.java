/*
 * Shows a reservation status type read-only as an Info section with its name and short name,
 * appended after whatever rows the parent's loadTable adds.
 */
package com.torrovik.manager.manage.reservationStatusType;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemDetailGroupedTableFragment;
import com.torrovik.manager.service.ReservationStatusType;

public class ReservationStatusTypeDetailFragment extends SettingItemDetailGroupedTableFragment<ReservationStatusType> {
    
    @Override
    public void loadTable() {
        super.loadTable();
        
        addSectionHeaderItem("Info");
        addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Name", mItem.name));
        addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Short Name", mItem.shortName));
        
        // The spacer closes the table and must stay the last row added.
        addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
    }
}

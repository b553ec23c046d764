/*
 * Turns each reservation status type into a subtitle row showing its name over its short name,
 * with the item kept as the row's userInfo.
 */
package com.torrovik.manager.manage.reservationStatusType;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemListFragment;
import com.torrovik.manager.service.ReservationStatusType;

public class ReservationStatusTypeListFragment extends SettingItemListFragment<ReservationStatusType> {
    @Override
    protected GroupedTableFragment.GroupedTableAdapter.TableItem getTableItemForItem(ReservationStatusType item) {
        return new GroupedTableFragment.GroupedTableAdapter.TableItem<ReservationStatusType>(
                GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Subtitle, item.name, item.shortName, item, null);
    }
}

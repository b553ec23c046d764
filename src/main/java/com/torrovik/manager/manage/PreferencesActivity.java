/*
 * Builds an App Settings screen as a grouped table of checkboxes under a "Bookings" section. The
 * table is rebuilt on every start, so each box reflects the value stored at that moment. Each row
 * is tied to one preference key through addPreference, and a change writes that key at once.
 */
package com.torrovik.manager.manage;

import android.os.Bundle;

import com.torrovik.manager.GroupedTableActivity;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.PreferencesUtil;

/**
 * App Settings: the booking preferences read elsewhere through PreferencesUtil. Each checkbox
 * writes its preference on every change.
 */
public class PreferencesActivity extends GroupedTableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle("App Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilding here rather than in onCreate picks up any values changed elsewhere while the
        // screen was stopped.
        loadTable();
    }

    public void loadTable() {
        GroupedTableFragment.GroupedTableAdapter adapter = this.getGroupedTableAdapter();

        // Clearing first keeps repeated starts from adding a second copy of the rows.
        adapter.removeAllItems();

        adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Bookings"));

        // These keys are shared with the code that reads the preferences, so renaming one here
        // splits it from its reader.
        addPreference(adapter, "Select Customer First", "booking.select-customer-first");
        addPreference(adapter, "Show Daily Totals", "booking.show-daily-totals");
        addPreference(adapter, "Show Current Time Line", "booking.show-current-time-line");
    }

    /**
     * A key that has never been set shows as checked, because the default passed to getBoolean is
     * true.
     */
    private void addPreference(GroupedTableFragment.GroupedTableAdapter adapter, String label, final String key) {
        adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.CheckboxFieldTableItem(
                label,
                key,
                PreferencesUtil.getBoolean(key, true),
                new GroupedTableFragment.GroupedTableAdapter.FieldTableItem.FieldItemHandler<Boolean>() {
                    @Override
                    public void onValueChanged(Boolean value) {
                        super.onValueChanged(value);

                        // The key is final so the anonymous handler can capture it; each row
                        // writes only its own key.
                        PreferencesUtil.setBoolean(key, value);
                    }
                }));
    }
}

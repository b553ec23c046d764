/*
 * Lists and edits the breaks of one default roster day held in mDefaultDay. setDefaultDay must be
 * called before the table loads. loadTable rebuilds every row after each add or remove, so the
 * list always mirrors mDefaultDay.breaks. Adding a break goes through RosterBreakNewDialog, and
 * removing one needs a confirmation. Changes are made to the day object in place, and the Done
 * button only dismisses and notifies the caller through Callbacks.
 */
package com.torrovik.manager.roster;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.GroupedTableDialog;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.R;
import com.torrovik.manager.service.EmployeeBreak;
import com.torrovik.manager.service.Roster;

/**
 * Lists the breaks of one default roster day. A break is added with RosterBreakNewDialog and
 * removed by tapping it. The day is edited in place; nothing is sent to the service here, the
 * caller saves the roster.
 */
public class RosterBreaksDialog extends GroupedTableDialog {
    /**
     * Set only through show(manager, tag, callbacks); the plain show leaves it null, and then Done
     * just dismisses.
     */
    private Callbacks mCallbacks;

    private Roster.EmployeeRoster.DefaultDay mDefaultDay;

    public RosterBreaksDialog() {
        super();

        // The title and the Done button are set in the constructor so they are in place before the
        // dialog is built.
        setTitle("Breaks");

        setPositiveButtonTitle("Done");
        setShowPositiveButton(true);
    }

    public void setDefaultDay(Roster.EmployeeRoster.DefaultDay defaultDay) {
        mDefaultDay = defaultDay;
    }

    @Override
    protected void loadTable() {
        super.loadTable();

        GroupedTableAdapter adapter = getAdapter();
        // Clearing first lets loadTable be re-run after each change without duplicating rows.
        adapter.removeAllItems();

        // A null dayLabel gives a blank section header.
        adapter.addItem(new GroupedTableAdapter.SectionItem(mDefaultDay.dayLabel != null ? mDefaultDay.dayLabel : ""));

        // Breaks appear in list order, with no sorting by time.
        for (final EmployeeBreak employeeBreak : mDefaultDay.breaks) {
            // Time and duration are added as minutes; for example, time 720 and duration 30 give
            // an end minute of 750, and both ends are formatted by DateUtils.
            final String times = DateUtils.formatTime(DateUtils.dateFromMinuteTime(employeeBreak.time)) + " - "
                    + DateUtils.formatTime(DateUtils.dateFromMinuteTime(employeeBreak.time + employeeBreak.duration));

            adapter.addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value1, times, employeeBreak.duration + " min", employeeBreak, new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(GroupedTableAdapter.TableItem item) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Remove Break")
                            .setMessage("Remove the break " + times + "?")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Removes the first element of the list equal to this break,
                                    // then redraws.
                                    mDefaultDay.breaks.remove(employeeBreak);
                                    loadTable();
                                }
                            })
                            .show();
                }
            }));
        }

        adapter.addItem(new GroupedTableAdapter.SectionItem(""));

        adapter.addItem(new GroupedTableAdapter.ButtonItem("Add Break", GraphicsUtils.getColor(R.color.TorrovikGreen), new GroupedTableAdapter.TableItemHandler() {
            @Override
            public void onSelected(GroupedTableAdapter.TableItem item) {
                RosterBreakNewDialog dialog = new RosterBreakNewDialog();
                dialog.show(getChildFragmentManager(), "RosterBreakNewDialog", new RosterBreakNewDialog.Callbacks() {
                    @Override
                    public void onAdd(EmployeeBreak employeeBreak) {
                        // The new break is stamped with this day's day value before it is
                        // appended, so it belongs to the day being edited.
                        employeeBreak.day = mDefaultDay.day;
                        mDefaultDay.breaks.add(employeeBreak);
                        loadTable();
                    }
                });
            }
        }));

        adapter.addItem(new GroupedTableAdapter.BottomSpacerItem());
    }

    @Override
    public void onPositiveButtonClicked(AlertDialog dialog) {
        // Dismisses before notifying, so the caller acts on the edited day after the dialog has
        // closed.
        dismiss();

        if (mCallbacks != null) {
            mCallbacks.onComplete();
        }
    }

    public void show(FragmentManager manager, String tag, Callbacks callbacks) {
        // The callbacks are stored before the dialog is shown, so they are set by the time Done
        // can be pressed.
        mCallbacks = callbacks;
        super.show(manager, tag);
    }

    public interface Callbacks {
        public void onComplete();
    }
}

package com.torrovik.manager.roster;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GroupedTableDialog;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Roster;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

/**
 * Edits an employee's default week: for each day whether they work, the start and finish times and
 * the breaks (RosterBreaksDialog). The roster is edited in place and sent with Roster.save when
 * Save is pressed; the callback then gets the roster's employee.
 */
public class RosterEditDialog extends GroupedTableDialog {
    private static final String TAG = "Torrovik::" + "RosterEditDialog";

    private Callbacks mCallbacks;
    private Roster.EmployeeRoster mEmployeeRoster;

    public RosterEditDialog() {
        super();

        setTitle("Edit Roster");

        setPositiveButtonTitle("Save");
        setShowPositiveButton(true);

        setNegativeButtonTitle("Cancel");
        setShowNegativeButton(true);
    }

    public void setEmployeeRoster(Roster.EmployeeRoster employeeRoster) {
        mEmployeeRoster = employeeRoster;
        if (employeeRoster.employee != null) {
            setTitle(employeeRoster.employee.displayName);
        }
    }

    /**
     * One section per default day; with more than one week in the pattern the week label is
     * shown before the day. Start, Finish and Breaks rows appear only for working days.
     */
    @Override
    protected void loadTable() {
        super.loadTable();

        GroupedTableAdapter adapter = getAdapter();
        adapter.removeAllItems();

        boolean showWeekLabels = mEmployeeRoster.defaultWeek.weeks.size() > 1;
        for (Roster.EmployeeRoster.DefaultWeek week : mEmployeeRoster.defaultWeek.weeks) {
            for (final Roster.EmployeeRoster.DefaultDay day : week.days) {
                adapter.addItem(new GroupedTableAdapter.SectionItem(showWeekLabels ? week.weekLabel + ": " + day.dayLabel : day.dayLabel));

                adapter.addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value1, "Working", day.hour.working ? "Yes" : "No", day, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableAdapter.TableItem item) {
                        day.hour.working = !day.hour.working;
                        loadTable();
                    }
                }));

                if (!day.hour.working) {
                    continue;
                }

                adapter.addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value1, "Start", DateUtils.formatTime(DateUtils.dateFromMinuteTime(day.hour.startTime)), null, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableAdapter.TableItem item) {
                        pickTime(day.hour.startTime, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                day.hour.startTime = (hourOfDay * 60) + minute;
                                loadTable();
                            }
                        });
                    }
                }));

                adapter.addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value1, "Finish", DateUtils.formatTime(DateUtils.dateFromMinuteTime(day.hour.finishTime)), null, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableAdapter.TableItem item) {
                        pickTime(day.hour.finishTime, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                day.hour.finishTime = (hourOfDay * 60) + minute;
                                loadTable();
                            }
                        });
                    }
                }));

                adapter.addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value1, "Breaks", day.breaks.size() + "", null, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableAdapter.TableItem item) {
                        RosterBreaksDialog rosterBreaksDialog = new RosterBreaksDialog();
                        rosterBreaksDialog.setDefaultDay(day);
                        rosterBreaksDialog.show(getChildFragmentManager(), "RosterBreaksDialog", new RosterBreaksDialog.Callbacks() {
                            @Override
                            public void onComplete() {
                                loadTable();
                            }
                        });
                    }
                }));
            }
        }

        adapter.addItem(new GroupedTableAdapter.BottomSpacerItem());
    }

    /**
     * Opens a time picker at the given minute time (minutes after midnight).
     */
    private void pickTime(Integer minuteTime, TimePickerDialog.OnTimeSetListener listener) {
        int[] parts = DateUtils.dateToTimeParts(DateUtils.dateFromMinuteTime(minuteTime));
        new TimePickerDialog(getActivity(), listener, parts[0], parts[1], false).show();
    }

    @Override
    public void onPositiveButtonClicked(AlertDialog dialog) {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving Roster", false);
        new Roster().save(mEmployeeRoster, new ServiceTaskResponseHandler<ServiceResponse>() {
            @Override
            public void onTaskCompleted(ServiceResponse response) {
                progressDialog.dismiss();

                // Server-side errors are shown and the dialog stays open with the edits.
                if (response.hasErrors()) {
                    response.getErrorAlertDialog(getActivity()).show();
                    return;
                }

                dismiss();
                if (mCallbacks != null) {
                    mCallbacks.onSaveEmployeeRoster(mEmployeeRoster.employee);
                }
            }

            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    public void show(FragmentManager manager, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(manager, tag);
    }

    public interface Callbacks {
        public void onSaveEmployeeRoster(Employee employee);
    }
}

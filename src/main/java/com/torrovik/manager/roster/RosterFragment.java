/*
 * Shows one week of employee rosters as a list, one row per employee with seven day slots, and
 * lets the user move between weeks. onCreate sets currentDate to now and keeps the instance across
 * recreation, and onCreateView binds the header labels, buttons, adapter and swipe refresh.
 * onStart either fetches the roster or redisplays the cached mResponse. loadRoster empties the
 * list through setLoading(true), requests the week for currentDate, and on success stores
 * mResponse and calls didLoadRoster, which fills the header, the date label and the adapter. Week
 * buttons, menu items and the date picker change currentDate and reload; tapping a row opens
 * RosterEditDialog and reloads after a save.
 */
package com.torrovik.manager.roster;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Roster;
import com.torrovik.manager.service.Roster.EmployeeRoster;
import com.torrovik.manager.service.Roster.EmployeeRoster.CurrentDay;
import com.torrovik.manager.service.Roster.RosterDate;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class RosterFragment extends ListFragment {
	 
	private final static String TAG = "Torrovik::" + "RosterFragment";
	
	TextView mDateLabel;
	Button mPreviousButton;
	Button mNextButton;
	/**
	 * Last roster received; it outlives view recreation because the instance is retained, so
	 * onStart can redisplay it without a new request.
	 */
	Roster mResponse;
	SwipeRefreshLayout mSwipeRefreshLayout;
	RosterAdapter mRosterAdapter;
	/**
	 * Header day labels of the current view in day order; it holds only the labels the layout
	 * provides, so it may have fewer than seven entries.
	 */
	ArrayList<TextView> mDayLabels = new ArrayList<TextView>();
	/**
	 * Date sent with each week request; onCreate, the week buttons, the today item and the date
	 * picker change it.
	 */
	Date currentDate;
	
	/**
	 * Passes 0 as the layout resource because getView inflates its own row layout; the context
	 * must be an Activity, since getView casts it to reach the layout inflater.
	 */
	public static class RosterAdapter extends ArrayAdapter<EmployeeRoster> {

		Context context;
		
		public RosterAdapter(Context context) {
			super(context, 0);
			this.context = context;
		}

		/**
		 * Cached views of one row; in each list, index i is day i+1, so a day is found by its
		 * position in currentWeek.
		 */
		static class RosterHolder {
			TextView employee;
			TextView week;
			ArrayList<View> dayOverrideViews = new ArrayList<View>();
			ArrayList<TextView> dayLabels = new ArrayList<TextView>();
			ArrayList<TextView> dayHourLabels = new ArrayList<TextView>();
			ArrayList<TextView> dayBreakLabels = new ArrayList<TextView>();
		}
		
		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent)
		{
			// A new row is inflated and its views stored in the tag once; a recycled row gets its
			// holder back from the tag, so findViewById runs only for new rows.
			RosterHolder holder = null;
			if (convertView == null)
			{
				convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_item_roster, parent, false);
				holder = new RosterHolder();
				holder.employee = (TextView) convertView.findViewById(R.id.employee);
				holder.week = (TextView) convertView.findViewById(R.id.week);
				View day1Override = convertView.findViewById(R.id.day_1_override_view);
				View day2Override = convertView.findViewById(R.id.day_2_override_view);
				View day3Override = convertView.findViewById(R.id.day_3_override_view);
				View day4Override = convertView.findViewById(R.id.day_4_override_view);
				View day5Override = convertView.findViewById(R.id.day_5_override_view);
				View day6Override = convertView.findViewById(R.id.day_6_override_view);
				View day7Override = convertView.findViewById(R.id.day_7_override_view);
				holder.dayOverrideViews.add(day1Override);
				holder.dayOverrideViews.add(day2Override);
				holder.dayOverrideViews.add(day3Override);
				holder.dayOverrideViews.add(day4Override);
				holder.dayOverrideViews.add(day5Override);
				holder.dayOverrideViews.add(day6Override);
				holder.dayOverrideViews.add(day7Override);
				
				TextView day1Label = (TextView) convertView.findViewById(R.id.day_1_label);
				TextView day2Label = (TextView) convertView.findViewById(R.id.day_2_label);
				TextView day3Label = (TextView) convertView.findViewById(R.id.day_3_label);
				TextView day4Label = (TextView) convertView.findViewById(R.id.day_4_label);
				TextView day5Label = (TextView) convertView.findViewById(R.id.day_5_label);
				TextView day6Label = (TextView) convertView.findViewById(R.id.day_6_label);
				TextView day7Label = (TextView) convertView.findViewById(R.id.day_7_label);
				holder.dayLabels.add(day1Label);
				holder.dayLabels.add(day2Label);
				holder.dayLabels.add(day3Label);
				holder.dayLabels.add(day4Label);
				holder.dayLabels.add(day5Label);
				holder.dayLabels.add(day6Label);
				holder.dayLabels.add(day7Label);
				
				TextView day1HourLabel = (TextView) convertView.findViewById(R.id.day_1_hour_label);
				TextView day2HourLabel = (TextView) convertView.findViewById(R.id.day_2_hour_label);
				TextView day3HourLabel = (TextView) convertView.findViewById(R.id.day_3_hour_label);
				TextView day4HourLabel = (TextView) convertView.findViewById(R.id.day_4_hour_label);
				TextView day5HourLabel = (TextView) convertView.findViewById(R.id.day_5_hour_label);
				TextView day6HourLabel = (TextView) convertView.findViewById(R.id.day_6_hour_label);
				TextView day7HourLabel = (TextView) convertView.findViewById(R.id.day_7_hour_label);
				holder.dayHourLabels.add(day1HourLabel);
				holder.dayHourLabels.add(day2HourLabel);
				holder.dayHourLabels.add(day3HourLabel);
				holder.dayHourLabels.add(day4HourLabel);
				holder.dayHourLabels.add(day5HourLabel);
				holder.dayHourLabels.add(day6HourLabel);
				holder.dayHourLabels.add(day7HourLabel);
				
				TextView day1BreakLabel = (TextView) convertView.findViewById(R.id.day_1_breaks_label);
				TextView day2BreakLabel = (TextView) convertView.findViewById(R.id.day_2_breaks_label);
				TextView day3BreakLabel = (TextView) convertView.findViewById(R.id.day_3_breaks_label);
				TextView day4BreakLabel = (TextView) convertView.findViewById(R.id.day_4_breaks_label);
				TextView day5BreakLabel = (TextView) convertView.findViewById(R.id.day_5_breaks_label);
				TextView day6BreakLabel = (TextView) convertView.findViewById(R.id.day_6_breaks_label);
				TextView day7BreakLabel = (TextView) convertView.findViewById(R.id.day_7_breaks_label);
				holder.dayBreakLabels.add(day1BreakLabel);
				holder.dayBreakLabels.add(day2BreakLabel);
				holder.dayBreakLabels.add(day3BreakLabel);
				holder.dayBreakLabels.add(day4BreakLabel);
				holder.dayBreakLabels.add(day5BreakLabel);
				holder.dayBreakLabels.add(day6BreakLabel);
				holder.dayBreakLabels.add(day7BreakLabel);
				
				convertView.setTag(holder);
			}
			else {
				holder = (RosterHolder) convertView.getTag();
			}
			EmployeeRoster e = getItem(position);

			holder.employee.setText(e.employee.displayName);
			// The week label is hidden for weekly rosters and shown for any other frequency.
			holder.week.setVisibility( (e.rosterFrequency.equals(EmployeeRoster.FREQUENCY_WEEKLY))? View.GONE : View.VISIBLE );
			holder.week.setText(e.rosterWeekLabel);
			
			// Both branches set a color because a recycled row keeps the background of the
			// employee it showed before.
			if (e.employee.type == Employee.TYPE_RESOURCE) {
				convertView.setBackgroundColor(GraphicsUtils.getColor(R.color.multi_service_selector_selected));
			}
			else {
				convertView.setBackgroundColor(GraphicsUtils.getColor(R.color.white));
			}
			
			// The slot index comes from the day's position in currentWeek, so currentWeek may have
			// at most seven entries, or the holder lists throw.
			for (CurrentDay day : e.currentWeek) {
				int idx = e.currentWeek.indexOf(day);
				View overrideView = holder.dayOverrideViews.get(idx);
				TextView dayLabel = holder.dayLabels.get(idx);
				TextView hourLabel = holder.dayHourLabels.get(idx);
				TextView breakLabel = holder.dayBreakLabels.get(idx);
				dayLabel.setText(day.dateLabel +": ");
				// INVISIBLE rather than GONE keeps the marker's space, so the day columns line up
				// whether or not a day is an override.
				if (day.type.equals("override")) {
					overrideView.setVisibility(View.VISIBLE);
				}
				else {
					overrideView.setVisibility(View.INVISIBLE);
				}
				// A working day shows its start and finish, converted by
				// DateUtils.dateFromMinuteTime and formatted, plus a break count such as " (2
				// breaks)". Other days clear both labels so a recycled row shows no old hours.
				if (day.hour.working) {
					Date start = DateUtils.dateFromMinuteTime(day.hour.startTime);
					Date finish = DateUtils.dateFromMinuteTime(day.hour.finishTime);
					hourLabel.setText(DateUtils.formatTime(start) + " - " + DateUtils.formatTime(finish));
					breakLabel.setText(" ("+day.breaks.size() + " breaks)");
				}
				else {
					hourLabel.setText("");
					breakLabel.setText("");
				}
			}
			return convertView;
		}
		
	}
	
    /**
     * Header day labels are optional in the layout; only those found are kept, in order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
   	         Bundle savedInstanceState) {
   		View v = inflater.inflate(R.layout.fragment_roster, container, false);
   		
   		mPreviousButton = (Button) v.findViewById(R.id.previous);
   		mNextButton = (Button) v.findViewById(R.id.next);
   		mDateLabel = (TextView) v.findViewById(R.id.date_label);
   		
   		TextView day_1_label = (TextView) v.findViewById(R.id.day_1_label);
   		TextView day_2_label = (TextView) v.findViewById(R.id.day_2_label);
   		TextView day_3_label = (TextView) v.findViewById(R.id.day_3_label);
   		TextView day_4_label = (TextView) v.findViewById(R.id.day_4_label);
   		TextView day_5_label = (TextView) v.findViewById(R.id.day_5_label);
   		TextView day_6_label = (TextView) v.findViewById(R.id.day_6_label);
   		TextView day_7_label = (TextView) v.findViewById(R.id.day_7_label);
   		
   		// The fragment is retained, so drop labels of a previously created view
   		mDayLabels.clear();
   		if (day_1_label != null) {
   			mDayLabels.add(day_1_label);
   		}
   		if (day_2_label != null) {
   			mDayLabels.add(day_2_label);
   		}
   		if (day_3_label != null) {
   			mDayLabels.add(day_3_label);
   		}
   		if (day_4_label != null) {
   			mDayLabels.add(day_4_label);
   		}
   		if (day_5_label != null) {
   			mDayLabels.add(day_5_label);
   		}
   		if (day_6_label != null) {
   			mDayLabels.add(day_6_label);
   		}
   		if (day_7_label != null) {
   			mDayLabels.add(day_7_label);
   		}
   		
   		// Each button moves currentDate by one week through nextDate or previousDate, then
   		// reloads.
   		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentDate= nextDate(); 
				loadRoster();
			}
		});
   		mPreviousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentDate= previousDate(); 
				loadRoster();
			}
		});
   		
   		// A new adapter comes with each new view, so after recreation it starts empty until
   		// onStart calls didLoadRoster with the cached mResponse.
   		mRosterAdapter = new RosterAdapter(getActivity());
   		setListAdapter(mRosterAdapter);
   		
   		// Swipe refresh is optional; a pull reloads the same currentDate, and setLoading(false)
   		// stops the spinner.
   		mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
   		if (mSwipeRefreshLayout != null) {
   			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
   				@Override
   				public void onRefresh() {
   					loadRoster();
   				}
   			});
   			mSwipeRefreshLayout.setColorSchemeResources(R.color.TorrovikGreen,
   					R.color.TorrovikGreenDark,
   					R.color.TorrovikGreen,
   					R.color.TorrovikGreenDark);
   		}
      return v;
    }
    
	private void todayButtonPressed() {
		currentDate = new Date();
		loadRoster();
	}
    
	/**
	 * The picker opens on currentDate in the system time zone. cal.set changes only year, month
	 * and day, so the time of day is kept: 14:30 on the 3rd, with the 10th picked, becomes 14:30
	 * on the 10th. DatePicker and Calendar both count months from zero.
	 */
	private void calendarButtonPressed() {
		final Calendar cal = new GregorianCalendar(DateUtils.getSystemTimeZone());
		cal.setTime(currentDate);
		DatePickerDialog d = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker arg0, int year, int month,
					int dayOfMonth) {
				cal.set(year, month, dayOfMonth);
				currentDate = cal.getTime();
				loadRoster();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		d.show();
	}
	
	/**
	 * Called only because onCreate enables the options menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_bookings, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items still fall through to the superclass, whose result is returned.
		switch (item.getItemId()) {
		case R.id.action_calendar:
			calendarButtonPressed();
			break;	
		case R.id.action_today:
			todayButtonPressed();
			break;
		
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Editing is allowed when the signed-in user has no employee record or that employee has
	 * allowRoster set. The position indexes mResponse.rosters, the same list didLoadRoster put
	 * into the adapter in the same order.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		DataManager dm = DataManager.getInstance();
		Auth.Info ai = dm.getAuthInfo();
		if (ai.employee == null || ai.employee.allowRoster == true) {
			EmployeeRoster roster = mResponse.rosters.get(position);
			RosterEditDialog dialog = new RosterEditDialog();
			dialog.setEmployeeRoster(roster);
			dialog.show(getChildFragmentManager(), "RosterEditDialog", new RosterEditDialog.Callbacks() {
				@Override
				public void onSaveEmployeeRoster(Employee e) {
					loadRoster();
				}
			});
		}
		else {
			Toast.makeText(getActivity(), "You don't have access", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Does nothing when there is no view, such as when a response arrives after the view is gone.
	 * Loading clears the date label and detaches the adapter so the list is empty during the
	 * request. Finishing stops the refresh spinner and reattaches the adapter.
	 */
	public void setLoading(boolean isLoading) {
		if (getView() == null) return;
		if (isLoading) {
			mDateLabel.setText("");
		}
		if (isLoading) {
			setListAdapter(null);
		}
		else {
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
			setListAdapter(mRosterAdapter);
		}
	}
	
	/**
	 * Adds seven calendar days in the default time zone, so the local time of day is kept and
	 * months roll over, e.g. 28 Jan becomes 4 Feb.
	 */
	public Date nextDate() {
		Calendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTime(currentDate);
		cal.add(Calendar.DAY_OF_MONTH, 7);
		return cal.getTime();
	}
	
	/**
	 * Subtracts seven calendar days, e.g. 3 Mar becomes 24 Feb in a non-leap year.
	 */
	public Date previousDate() {
		Calendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTime(currentDate);
		cal.add(Calendar.DAY_OF_MONTH, -7);
		return cal.getTime();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mResponse and currentDate through configuration changes, so
		// a rotation does not start a new request.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		currentDate = new Date();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Only the first start sends a request; later starts redisplay the cached result in the
		// new views.
		if (mResponse == null) {
			loadRoster();
		}
		else {
			didLoadRoster();
		}
	}

	/**
	 * A response with no item only ends loading and keeps the previous mResponse. An error also
	 * ends loading, then passes the exception to ServiceException.handle with TAG and the
	 * activity.
	 */
	public void loadRoster() {
		setLoading(true);
		new Roster().week(currentDate, new ServiceTaskResponseHandler<ServiceGetResponse<Roster>>() {
			@Override
			public void onTaskCompleted(ServiceGetResponse<Roster> result) {
				if (result != null && result.item != null) {
					mResponse = result.item;
					didLoadRoster();
				}
				else {
					setLoading(false);
				}
			}
			
			@Override
			public void onError(Exception e) {
				setLoading(false);
				ServiceException.handle(TAG, getActivity(), e);
			}
		});
	}
	
	/**
	 * Header labels are filled by position from mResponse.dates, which must not have more entries
	 * than mDayLabels; if the layout has no header labels this step is skipped. The adapter is
	 * emptied and refilled, and null rosters leave the list empty. The final setLoading(false)
	 * reattaches the adapter.
	 */
	public void didLoadRoster() {
		if (mDayLabels != null && mDayLabels.size() > 0) {
			for (RosterDate date : mResponse.dates) {
				int idx = mResponse.dates.indexOf(date);
				mDayLabels.get(idx).setText(date.dateLabel);
			}
		}
		mDateLabel.setText(mResponse.dateLabel);
		mRosterAdapter.clear();
		if (mResponse.rosters != null) {
			mRosterAdapter.addAll(mResponse.rosters);
		}
		setLoading(false);
	}

	
}

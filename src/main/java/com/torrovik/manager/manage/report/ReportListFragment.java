/*
 * Shows the reports returned by the Report service as rows in one untitled section and passes the
 * tapped report to the hosting activity. Creation and pull-to-refresh both call loadItems, which
 * fetches the list asynchronously, replaces items and rebuilds the table through reloadItemsList.
 * A failed fetch ends the loading state and goes to ServiceException.handle. The host activity
 * must implement Callbacks, which onAttach enforces, and onItemClicked forwards the ReportInfo
 * stored on the tapped row.
 */
package com.torrovik.manager.manage.report;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.manage.SettingListFragment;
import com.torrovik.manager.service.Report;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

public class ReportListFragment extends GroupedTableFragment {

	private final static String TAG = "Torrovik::" + "ReportListFragment";
	
	protected ServiceModel model;
	/**
	 * Replaced as a whole by each response's list rather than filled in place, so it can become
	 * null if a response carries none; reloadItemsList allows for that.
	 */
	protected ArrayList<Report.ReportInfo> items = new ArrayList<Report.ReportInfo>();
	protected SettingListFragment.SettingItem settingItem;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // retain this fragment in spite of redraw 
        setRetainInstance(true);
        
        setSwipeRefreshEnabled(true);
        setSeparatorsEnabled(false);
        
        setLoading(true);
        loadItems();
        
    }
	
	@Override
	public void onRefresh(){
		loadItems();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		return view;
	}
	
	protected void loadItems(){
		setLoading(true);
		new Report().all(new ServiceTaskResponseHandler<ServiceListResponse<Report.ReportInfo>>(){
			@Override
			public void onTaskCompleted(ServiceListResponse<Report.ReportInfo> response){
				items = response.items;
				reloadItemsList();
				setLoading(false);
			}
			@Override
			public void onError(Exception exception){
				setLoading(false);
				ServiceException.handle(TAG, getActivity(), exception);
			}
		}); 
	}
	
	protected void reloadItemsList(){
		// Notifications stay off while rows are removed and re-added, so the adapter gets a single
		// notifyDataSetChanged at the end instead of one per change.
		setNotificationsEnabled(false);
		removeAllItems();
		// The header and the bottom spacer are always added, so an empty or null report list still
		// yields these two rows and no report rows.
		this.addItem(new GroupedTableAdapter.SectionItem(""));
		
		if(items != null){
			for(Report.ReportInfo item : items){
				this.addItem(new GroupedTableAdapter.TableItem<Report.ReportInfo>(
						GroupedTableAdapter.TableItem.Style.Subtitle, 
						item.name, 
						item.information,
						item,
						null)
					);
			}
		}
		
		this.addItem(new GroupedTableAdapter.BottomSpacerItem());
		setNotificationsEnabled(true);
		notifyDataSetChanged();
	}
	
	
	
	
	private Callbacks mCallbacks;
	
	public interface Callbacks {
		void onItemSelected(Report.ReportInfo info);
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drop the reference to the detached activity's callbacks.
        mCallbacks = null;
    }
    
    @Override
    public void onItemClicked(GroupedTableAdapter.TableItem item, View view, int position) {
        super.onItemClicked(item, view, position);
        // Only rows carrying userInfo, which the report rows built in reloadItemsList do, reach
        // the activity; mCallbacks is set in onAttach and cleared in onDetach.
        if(item != null && item.userInfo != null){
        	Report.ReportInfo clickedItem = (Report.ReportInfo)item.userInfo;
        	mCallbacks.onItemSelected(clickedItem);
        }
        
    }
	
}

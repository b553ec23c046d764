/*
 * Shows one service model across swipeable tabs, each backed by its own fragment. It has the same
 * permission-driven edit button, options menu, edit dialog and confirmed delete as the
 * grouped-table detail view. Subclasses override loadTabs and call addTab. onViewCreated runs
 * loadTabs after onCreateView has built the pager, the tab strip and the adapter, then calls
 * reloadDetails. SectionsPagerAdapter reads the count, fragments and titles straight from mTabs.
 * reloadTabs rebuilds each attached tab that is a BuildableFragment, and tabs that are
 * GroupedTableFragments get a swipe refresh that forces a reload of the model.
 */
package com.torrovik.manager.manage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.torrovik.manager.BuildableFragment;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.SlidingTabLayout;
import com.torrovik.manager.SlidingTabTorrovikColorizer;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.shamanland.fab.FloatingActionButton;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SettingItemDetailTabbedGroupTableFragment<ModelType extends ServiceModel> extends Fragment implements SettingItemDetailFragment<ModelType> {

    private static final String TAG = "Torrovik::" + SettingItemDetailTabbedGroupTableFragment.class.getSimpleName();

    public static final String ARG_ITEM = "item";
    public static final String ARG_SETTING_ITEM = "setting_item";

    protected SettingListFragment.SettingItem mSettingItem;
    protected ModelType mItem = null;

    FloatingActionButton mFloatingEditButton;

    ViewPager mViewPager;
    SlidingTabLayout mSlidingTabLayout;
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * List order is page order: the adapter indexes straight into this list, so a tab's position
     * is its order of addition.
     */
    ArrayList<Tab> mTabs = new ArrayList<>();

    @Override
    public void setItem(ModelType item) {
        mItem = item;
    }

    @Override
    public ModelType getItem() {
        return mItem;
    }

    @Override
    public void setSettingItem(SettingListFragment.SettingItem settingItem) {
        mSettingItem = settingItem;
    }

    @Override
    public SettingListFragment.SettingItem getSettingItem() {
        return mSettingItem;
    }

    @Override
    public boolean allowModify() {
        // No permissions object means editing is allowed; otherwise allowEdit decides.
        return (mItem.permissions == null) || mItem.permissions.allowEdit;
    }

    @Override
    public boolean allowDelete() {
        return (mItem.permissions == null) || mItem.permissions.allowDelete;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_setting_item_detail_tabbed, container, false);

        // The child fragment manager makes the tab fragments belong to this fragment rather than
        // to the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), this);

        // Set up the ViewPager with the sections adapter.
        mViewPager = v.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mSlidingTabLayout = v.findViewById(R.id.sliding_tab_strip);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabTorrovikColorizer());
        // Bound here once, and bound again at the end of each reloadTabs after the tabs are
        // rebuilt.
        mSlidingTabLayout.setViewPager(mViewPager);

        mFloatingEditButton = v.findViewById(R.id.action_edit);
        mFloatingEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditDialog();
            }
        });
        // Uses mItem, which onCreate has already read from the arguments.
        mFloatingEditButton.setVisibility(allowModify() ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // loadTabs comes first so that reloadDetails, through reloadTabs, finds the tabs to
        // rebuild. The adapter exists by now, so each addTab notifies it.
        loadTabs();
        reloadDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the item, the setting item and mTabs across configuration
        // changes.
        this.setRetainInstance(true);
        setHasOptionsMenu(true);

        if(getArguments().containsKey(ARG_SETTING_ITEM)) {
            mSettingItem = (SettingListFragment.SettingItem) getArguments().getSerializable(ARG_SETTING_ITEM);
        }
        if(getArguments().containsKey(ARG_ITEM)) {
            mItem = (ModelType) getArguments().getSerializable(ARG_ITEM);
        }
        try {
            // Any exception here, such as one from a null mItem, is ignored, and the fragment goes
            // on without update notifications.
            NotificationCenter.getInstance().addObserver(mItem.getUpdatedNotificationName(),this,getFirstMethodWithName("onModelChanged"));
        } catch (Exception e) {
            /* do nothing */
        }

        saturateItem(false); //i.e., load any saturate info from server
    }

    @Override
    public void onDestroy() {
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    protected void saturateItem(Boolean hardRefresh) {
        // With no item in the arguments there is nothing to load. Otherwise, as in the grouped
        // view, it fetches when unsaturated or on a hard refresh.
        if(mItem == null) {
            return;
        }
        if(!mItem.saturated || hardRefresh) {
            final ProgressDialog pg = ProgressDialog.show(getActivity(), null, "Loading", false);

            mItem.saturate(new ServiceTaskResponseHandler<ServiceGetResponse<ModelType>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<ModelType> serviceResult) {
                    pg.dismiss();
                    reloadDetails();
                }

                @Override
                public void onError(Exception se) {
                    pg.dismiss();
                    ServiceException.handle(TAG, getActivity(), se);
                }
            });
        }
    }

    protected void reloadDetails() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mItem.getModelDisplayName());
        // Makes onCreateOptionsMenu run again so the menu follows the current permissions.
        getActivity().invalidateOptionsMenu();

        mFloatingEditButton.setVisibility(allowModify() ? View.VISIBLE : View.GONE);

        reloadTabs();
    }


    //finds a public method by name, used as the notification callback
    private Method getFirstMethodWithName(String name) {
        // Only public methods are found, so onModelChanged must stay public; with several
        // overloads, which one matches first is unspecified, and with no match the result is null.
        Method[] mets = this.getClass().getMethods();
        for (Method m : mets) {
            if(m.getName().equals(name)) {
                return m;
            }
        }

        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Delete sits in the same menu as edit, so it can appear only when editing is allowed, and
        // then only when deleting is allowed too.
        if(allowModify()) {
            inflater.inflate(R.menu.setting_item, menu);
            MenuItem deleteItem = menu.findItem(R.id.action_delete);
            if(deleteItem != null) {
                deleteItem.setVisible(allowDelete());
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items

        switch (item.getItemId()) {
            case R.id.action_edit:
                openEditDialog();
                break;
            case R.id.action_delete:
                openDeleteDialog();
                break;
            default:
                break;
        }

        // Every selection still goes on to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    public void openDeleteDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Delete");
        alert.setMessage("Are you sure?");
        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton) {
                        dialog.dismiss();
                    }
                });

        alert.setPositiveButton("Yes, Delete",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton) {
                        final ProgressDialog pg = ProgressDialog.show(getActivity(), null, "Deleting item", true);

                        mItem.delete(new ServiceTaskResponseHandler<ServiceResponse>() {
                            @Override
                            public void onTaskCompleted(ServiceResponse serviceResult) {
                                pg.dismiss();
                                // After a successful delete, a SettingItemListActivity host clears
                                // its detail fragment; any other host is finished.
                                if (SettingItemListActivity.class.isAssignableFrom(getActivity().getClass())) {
                                    ((SettingItemListActivity) getActivity()).clearDetailFragment();
                                } else {
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onError(Exception se) {
                                pg.dismiss();
                                ServiceException.handle(TAG, getActivity(), se);
                            }
                        });
                    }
                });

        AlertDialog dlg = alert.create();
        dlg.show();
    }

    protected void openEditDialog() {
        try {

            // editClass needs a public no-argument constructor and must be a
            // SettingItemEditDialog. Any failure, including a null mSettingItem, is reported and
            // no dialog opens.
            SettingItemEditDialog dialog = (SettingItemEditDialog) mSettingItem.editClass.newInstance();
            dialog.setItem(mItem, mSettingItem);

            dialog.show(getChildFragmentManager(), "SettingItemEditDialog", new SettingItemEditDialogInterface.Callbacks<ModelType>() {
                @Override
                public void onSaveItem(ModelType item) {}
            });

        } catch (Exception e) {
            ServiceException.handle(TAG, getActivity(), e);
        }
    }

    //method called on the model's updated notification.
    public void onModelChanged(ModelType item) {
        // mItem is replaced only for the same object ID, but the tabs are rebuilt for any
        // notification received.
        if(mItem.getObjectID().equals(item.getObjectID())) {
            mItem = item;
        }
        try {
            // Only the title and the tabs are refreshed here; unlike reloadDetails, this leaves
            // the edit button and the options menu as they are.
            reloadTabs();
        } catch (Exception e) {
            /* catch and continue */
        }
    }

    public void reloadTabs() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mItem.getModelDisplayName());
        for(Tab tab : mTabs) {
            // Only tab fragments that are attached and implement BuildableFragment are rebuilt;
            // the others keep their current content.
            if(tab.fragment.isAdded()) {
                if(BuildableFragment.class.isAssignableFrom(tab.fragment.getClass())) {
                    ((BuildableFragment)tab.fragment).rebuild();
                }
            }
        }
        // Binds the strip to the pager again so it reflects the rebuilt tabs.
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    public void addTab(Tab tab) {
        mTabs.add(tab);
        // Only GroupedTableFragment tabs get swipe refresh. Their refresh forces
        // saturateItem(true), and on completion reloadDetails rebuilds all tabs.
        if(tab.fragment != null && GroupedTableFragment.class.isAssignableFrom(tab.fragment.getClass())) {
            final GroupedTableFragment gtf = (GroupedTableFragment) tab.fragment;
            gtf.setSwipeRefreshEnabled(true);
            gtf.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // reload the item, then signal that refresh is complete.
                    saturateItem(true);
                    gtf.endRefresh();
                }
            });
        }

        // Before onCreateView the adapter is null; tabs added then still appear, because getCount
        // reads mTabs directly when the adapter is created.
        if(mSectionsPagerAdapter != null) {
            mSectionsPagerAdapter.notifyDataSetChanged();
        }
    }

    public Integer getNumberOfTabs() {
        // Read by the adapter as the page count.
        return mTabs.size();
    }

    public Fragment getFragmentForTabAtPosition(int tabIndex) {
        // tabIndex must be between 0 and the tab count minus one, or ArrayList.get throws
        // IndexOutOfBoundsException.
        return mTabs.get(tabIndex).fragment;
    }

    public String getTitleForTabAtPosition(int tabIndex) {
        return mTabs.get(tabIndex).title;
    }

    /**
     * Subclasses call addTab here; it runs from onViewCreated each time the view is created.
     */
    public void loadTabs() {
        //do nothing on base class -- implemented on subclasses.
    }


    /**
     * A static nested class to hold data related to tab
     */
    public static class Tab {
        protected String title;
        protected Fragment fragment;

        public Tab(String t, Fragment f) {
            title = t;
            fragment = f;
        }
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the tabs.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Every adapter call is delegated to this fragment's tab list.
         */
        private SettingItemDetailTabbedGroupTableFragment mContainerFragment;

        public SectionsPagerAdapter(FragmentManager fm, SettingItemDetailTabbedGroupTableFragment fragment) {
            super(fm);
            mContainerFragment = fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return mContainerFragment.getFragmentForTabAtPosition(position);
        }

        @Override
        public int getCount() {
            return mContainerFragment.getNumberOfTabs();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mContainerFragment.getTitleForTabAtPosition(position);
        }

        @Override
        public int getItemPosition(Object object){
            // POSITION_NONE makes notifyDataSetChanged treat every page as removed, so each page
            // is fetched again from getItem. For example, after addTab appends a third tab, pages
            // 0 and 1 are rebuilt as well as the new page 2.
            return FragmentStatePagerAdapter.POSITION_NONE;
        }
    }

}

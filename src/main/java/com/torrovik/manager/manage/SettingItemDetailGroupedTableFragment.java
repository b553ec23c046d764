/*
 * Shows one service model as a grouped table, with an action bar title, a floating edit button and
 * an options menu that all follow the model's edit and delete permissions. onCreate reads the
 * model from the arguments, subscribes onModelChanged to the model's update notification and
 * starts loading the full record. Each load, swipe refresh or update notification ends in
 * reloadDetails, which clears the table and lets a subclass refill it in loadTable. Edits open the
 * dialog class named by the setting item, and deletes ask for confirmation before removing the
 * item and closing the detail view.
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

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.shamanland.fab.FloatingActionButton;

import java.lang.reflect.Method;

public class SettingItemDetailGroupedTableFragment<ModelType extends ServiceModel> extends GroupedTableFragment implements SettingItemDetailFragment<ModelType> {

    private static final String TAG = "Torrovik::" + SettingItemDetailGroupedTableFragment.class.getSimpleName();

    public static final String ARG_ITEM = "item";
    public static final String ARG_SETTING_ITEM = "setting_item";

    protected SettingListFragment.SettingItem mSettingItem;
    /**
     * Set from the arguments in onCreate; allowModify, saturateItem and reloadDetails use it
     * without a null check, so it must be set before they run.
     */
    protected ModelType mItem = null;

    FloatingActionButton mFloatingEditButton;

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
        // A model with no permissions object counts as editable; when one is present, its
        // allowEdit flag decides.
        return (mItem.permissions == null) || mItem.permissions.allowEdit;
    }

    @Override
    public boolean allowDelete() {
        return (mItem.permissions == null) || mItem.permissions.allowDelete;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mItem and mSettingItem across configuration changes instead of
        // reading the arguments again.
        this.setRetainInstance(true);
        setHasOptionsMenu(true);
        setSwipeRefreshEnabled(true);


        // The arguments are read first because the observer registration and the load below both
        // use mItem.
        if(getArguments().containsKey(ARG_SETTING_ITEM)) {
            mSettingItem = (SettingListFragment.SettingItem) getArguments().getSerializable(ARG_SETTING_ITEM);
        }
        if(getArguments().containsKey(ARG_ITEM)) {
            mItem = (ModelType) getArguments().getSerializable(ARG_ITEM);
        }
        try {
            // Any exception here, such as one from a null mItem, is ignored, and the fragment then
            // carries on without the update subscription.
            NotificationCenter.getInstance().addObserver(mItem.getUpdatedNotificationName(),this,getFirstMethodWithName("onModelChanged"));
        } catch (Exception e) {
            /* do nothing */
        }
        setSeparatorsEnabled(false);

        // With false, a fetch happens only if the model is not yet saturated; onRefresh passes
        // true to force one.
        saturateItem(false); //i.e., load any saturate info from server
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so that update notifications stop reaching a destroyed
        // fragment.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        saturateItem(true); //i.e., reload saturate info from server
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View wrappingView = inflater.inflate(R.layout.fragment_list_edit_action, container, false);
        mFloatingEditButton = wrappingView.findViewById(R.id.action_edit);
        mFloatingEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditDialog();
            }
        });

        // Needs mItem from onCreate; reloadDetails applies the same rule again after every reload.
        mFloatingEditButton.setVisibility(allowModify() ? View.VISIBLE : View.GONE);

        return wrappingView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        reloadDetails();
    }

    protected void saturateItem(Boolean hardRefresh) {
        // Example: an unsaturated item always fetches, while a saturated one fetches only on a
        // hard refresh such as a swipe. The progress dialog can't be cancelled, and both callbacks
        // dismiss it.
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

    //finds a public method by name, used as the notification callback
    private Method getFirstMethodWithName(String name) {
        // getMethods lists only public methods, inherited ones included, so onModelChanged must
        // stay public. Its order is unspecified, so with overloads the match is arbitrary, and
        // with no match the result is null.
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
        // Delete is reached through this same menu, so it is offered only when editing is allowed,
        // and then only when deleting is allowed too.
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
                        // Unlike the loading dialog, this progress dialog can be cancelled.
                        final ProgressDialog pg = ProgressDialog.show(getActivity(), null, "Deleting item", true);

                        mItem.delete(new ServiceTaskResponseHandler<ServiceResponse>() {
                            @Override
                            public void onTaskCompleted(ServiceResponse serviceResult) {
                                pg.dismiss();
                                // Once the item is deleted, a SettingItemListActivity host clears
                                // its detail fragment; any other host activity is finished.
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
            // SettingItemEditDialog. Any failure, including null mSettingItem, is reported and no
            // dialog opens.
            SettingItemEditDialog dialog = (SettingItemEditDialog) mSettingItem.editClass.newInstance();
            // setItem runs before show because the dialog takes its title from the item.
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
        // mItem is replaced only when the object IDs match, but the details are reloaded for every
        // notification received.
        if(mItem.getObjectID().equals(item.getObjectID())) {
            mItem = item;
        }
        try {
            // Exceptions from the reload, for example when the view has not been created yet and
            // the edit button is still null, are ignored.
            reloadDetails();
        } catch (Exception e) {
            /* catch and continue */
        }
    }

    protected void reloadDetails() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mItem.getModelDisplayName());
        // Invalidating the menu runs onCreateOptionsMenu again, so the edit and delete entries
        // match the current permissions.
        getActivity().invalidateOptionsMenu();

        mFloatingEditButton.setVisibility(allowModify() ? View.VISIBLE : View.GONE);

        // suppress notifications while the table is rebuilt
        setNotificationsEnabled(false);
        removeAllItems();

        loadTable();

        setNotificationsEnabled(true);
        // Because notifications were off during the rebuild, this one call announces all rows
        // added by loadTable.
        notifyDataSetChanged();

    }

    /**
     * Subclasses add their rows here; they run between removeAllItems and the final notification.
     */
    protected void loadTable() {
        //do nothing (override and build)
    }
}

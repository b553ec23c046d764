/*
 * Shows every record of one model type as a grouped table. The records are kept in an ordered map
 * from section key to list, and the table rows are rebuilt from that map. The setting item
 * argument picks the model class, and a blank instance of it runs the list and get calls. The same
 * instance names the updated, added and deleted notifications. The fragment subscribes to these
 * through reflection, so changes made elsewhere patch the map and redraw the table without a
 * reload. A row click passes its record to the host, which must implement Callbacks, and the add
 * button expects the host to be a SettingItemListActivity. Subclasses shape sections, filtering
 * and rows through the protected hooks.
 */
package com.torrovik.manager.manage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.shamanland.fab.FloatingActionButton;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 *
 * SettingItemListFragment
 * ----
 * | Item
 * | -------
 * | Item
 *
 * Clicking an Item notifies the containing
 * activity through its Callbacks.
 *
 */

public class SettingItemListFragment<ModelType extends ServiceModel> extends GroupedTableFragment {
    @SuppressWarnings("all")
    private static final String TAG                     = "Torrovik::" + SettingItemListFragment.class.getSimpleName();

    public static final String ARG_ITEM = "item";

    private Callbacks mCallbacks;

    protected SettingListFragment.SettingItem settingItem;
    protected ServiceModel model;

    /**
     * Section key to records, in insertion order; loadItems fills only the null key, which the
     * title hook and getItemAtPosition both rely on.
     */
    protected LinkedHashMap<Object, ArrayList<ModelType>> items = new LinkedHashMap<Object, ArrayList<ModelType>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so onCreate, the observer registration and the
        // initial load are not repeated on rotation.
        setRetainInstance(true);
        setSwipeRefreshEnabled(true);

        // Get the setting item
        if (getArguments().containsKey(ARG_ITEM)) {
            settingItem = (SettingListFragment.SettingItem) getArguments().getSerializable(ARG_ITEM);
        }

        // Instantiate the model
        if (settingItem != null) {
            // Any instantiation failure leaves model null.
            try { model = (ServiceModel) settingItem.modelClass.newInstance(); } catch (Exception ignored) {}
        }

        // Set the handlers for events
        NotificationCenter.getInstance().addObserver(model.getUpdatedNotificationName(), this, getFirstMethodWithName("onModelChanged"));
        // Each notification is dispatched to the public method of this fragment whose name
        // matches, found by getFirstMethodWithName.
        NotificationCenter.getInstance().addObserver(model.getAddedNotificationName(), this, getFirstMethodWithName("onModelAdded"));
        NotificationCenter.getInstance().addObserver(model.getDeletedNotificationName(), this, getFirstMethodWithName("onModelDeleted"));

        setSeparatorsEnabled(false);
        // Starts the first asynchronous load; rows appear only when the response arrives.
        loadItems();
    }

    @Override
    public void onDestroy() {
        // Removes all three registrations made in onCreate.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh repeats the full list load.
        loadItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_add_action, container, false);

        // Set the add button listener code
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.action_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The cast requires the host to be a SettingItemListActivity; openNewDialog loads
                // defaults and shows the add dialog.
                SettingItemListActivity activity = (SettingItemListActivity) getActivity();
                activity.openNewDialog();
            }
        });

        return rootView;
    }

    // -- Reflection Method Observing
    private Method getFirstMethodWithName(String name) {
        for (Method method : this.getClass().getMethods()) {
            if (method.getName().equals(name)) return method;
        }
        return null;
    }

    // -- Methods for refreshing the state of content
    protected void loadItems() {
        // The loading indicator is cleared in both the success and the error branch.
        setLoading(true);
        model.list(new ServiceTaskResponseHandler<ServiceListResponse<ModelType>>() {
            @Override public void onTaskCompleted(ServiceListResponse<ModelType> resp) {
                // Each load replaces the null-keyed section's list as a whole; any other section
                // keys are left untouched.
                items.put(null, resp.items);
                reloadItemsList();
                setLoading(false);
            }

            @Override public void onError(Exception error) {
                setLoading(false);
                ServiceException.handle(TAG, getActivity(), error);
            }
        });
    }

    // -- Customize
    protected String getTitleForSectionObject(Object sectionObject) {
        // The null section is titled with the setting item's title; any other key uses its
        // toString.
        if (sectionObject == null) {
            return settingItem.title;
        } else {
            return sectionObject.toString();
        }
    }
    /**
     * Returning true means onModelAdded appends a new record to every section; a subclass with
     * several sections overrides this to choose one.
     */
    protected Boolean itemBelongsToSection(ModelType item, Object sectionObject) { return true; }

    // -- Methods for refreshing the state of the list
    protected void reloadItemsList() {
        // Adapter notifications stay off while the rows are rebuilt, and the single
        // notifyDataSetChanged at the end publishes the result.
        setNotificationsEnabled(false);
        this.removeAllItems();

        for (Object sectionObject : items.keySet()) {
            if (!shouldIncludeSection(sectionObject)) {
                continue;
            }

            // Add title section header item
            String sectionTitle = getTitleForSectionObject(sectionObject);

            // A null title leaves out the header, but the section's rows are still added.
            if (sectionTitle != null) {
                addSectionHeaderItem(sectionTitle);
            }

            if (items != null) {
                ArrayList<? extends ServiceModel> sectionItems = items.get(sectionObject);

                if (sectionItems != null) {
                    for (ServiceModel item : sectionItems) {
                        // Should be included?
                        if (shouldIncludeItem((ModelType) item)) {
                            // Each record that passes shouldIncludeItem becomes one row through
                            // getTableItemForItem.
                            addItem(getTableItemForItem((ModelType) item));
                        }
                    }
                }
            }
        }

        // Add bottom spacer at end
        addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
        setNotificationsEnabled(true);
        notifyDataSetChanged();
    }

    protected Boolean shouldIncludeSection(Object sectionObject) { return true; }
    protected Boolean shouldIncludeItem(ModelType item) { return true; }

    // Override to customize the table item shown for an item
    protected GroupedTableFragment.GroupedTableAdapter.TableItem getTableItemForItem(ModelType item) {
        // The default row uses the Default style, the record's toString as text and an empty
        // second string, and it carries the record as userInfo, which onItemClicked reads back.
        return new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, item.toString(), "", item, null);
    }

    // -- Model Observable Methods
    public void onModelChanged(ModelType item) {
        // Searches each section for the first record with the same object ID and puts the new
        // instance at its index. For example, [A, B, C] with an update for B becomes [A, B', C].
        // An unknown ID changes nothing, but the table is still rebuilt.
        if (item == null) return;

        ArrayList foundSection = null;
        ServiceModel foundItem = null;

        for (Object sectionKey : items.keySet()) {
            ArrayList sectionItems = items.get(sectionKey);

            for (ServiceModel persistedItem : items.get(sectionKey)) {
                if (persistedItem.getObjectID().equals(item.getObjectID())) {
                    foundSection = sectionItems;
                    foundItem    = persistedItem;
                    break;
                }
            }

            if ((foundSection != null)&&(foundItem != null)) break;
        }

        if ((foundSection != null)&&(foundItem != null)) {
            foundSection.set(foundSection.indexOf(foundItem), item);
        }

        // Any exception thrown while rebuilding is ignored.
        try { reloadItemsList(); } catch (Exception ignored) {}
    }

    public void onModelAdded(ModelType item) {
        if (item == null) return;

            for (Object sectionKey : items.keySet()) {
                if (itemBelongsToSection(item, sectionKey)) {
                    // With the default itemBelongsToSection the record is appended to every
                    // section's list.
                    items.get(sectionKey).add(item);
                }
            }

        try { reloadItemsList(); } catch (Exception ignored) {}
    }

    /**
     * Finds the first record with the same object ID, using the same search as onModelChanged, and
     * removes it, so at most one entry goes per notification.
     */
    public void onModelDeleted(ModelType item) {
        if (item == null) return;

        ArrayList foundSection = null;
        ServiceModel foundItem = null;

        for (Object sectionKey : items.keySet()) {
            ArrayList sectionItems = items.get(sectionKey);

            for (ServiceModel persistedItem : (ArrayList<ServiceModel>) sectionItems) {
                if (persistedItem.getObjectID().equals(item.getObjectID())) {
                    foundSection = sectionItems;
                    foundItem    = persistedItem;
                    break;
                }
            }

            if ((foundSection != null)&&(foundItem != null)) break;
        }

        if ((foundSection != null)&&(foundItem != null)) {
            // Removes the stored instance itself, not the notified object, since the two may be
            // different instances.
            foundSection.remove(foundItem);
        }

        try { reloadItemsList(); } catch (Exception e) {}
    }

    // -- Item Selection Handling
    protected ModelType getItemAtPosition(int position) {
        // A position indexes only the null section's list, as filled by loadItems.
        return items.get(null).get(position);
    }

    /**
     * Fetches a fresh copy of the record by its object ID before opening the dialog named by
     * editClass, which must be a SettingItemEditDialog; the dialog is shown in this fragment's
     * child fragment manager.
     */
    protected void itemSelected(ModelType item) {
        // Load the item along with the details
        final ProgressDialog prog = ProgressDialog.show(getActivity(), null, "Loading", false);
        model.get(item.getObjectID(), new ServiceTaskResponseHandler<ServiceGetResponse<ModelType>>() {
            @Override public void onTaskCompleted(ServiceGetResponse<ModelType> resp) {
                prog.dismiss();
                try {
                    SettingItemEditDialog sdi = (SettingItemEditDialog) settingItem.editClass.newInstance();
                    sdi.setItem(resp.item, settingItem);
                    sdi.show(getChildFragmentManager(), "SettingItemEditDialog", new SettingItemEditDialogInterface.Callbacks<ModelType>() {
                        @Override public void onSaveItem(ModelType item) {

                        }
                    });
                } catch (Exception e) {
                    ServiceException.handle(TAG, getActivity(), e);
                }
            }

            @Override public void onError(Exception error) {
                prog.dismiss();
                ServiceException.handle(TAG, getActivity(), error);
            }
        });
    }

    // -- All Event Handler Methods
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Attaching to a host that does not implement Callbacks fails at once.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment does not keep a reference to its former host.
        mCallbacks = null;
    }

    @Override
    public void onItemClicked(GroupedTableFragment.GroupedTableAdapter.TableItem item, View view, int indexPath) {
        super.onItemClicked(item, view, indexPath);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        if ((item != null) && (item.userInfo != null)) {
            // Only rows that carry a record in userInfo notify the host; the record is cast back
            // to the model type.
            ServiceModel typedItem = (ServiceModel) item.userInfo;
            mCallbacks.onItemSelected((ModelType) typedItem);
        }
    }

    // -- Callback Interface
    public interface Callbacks<ModelType> {
        void onItemSelected(ModelType item);
    }
}

/*
 * Lists the records of one setting item, which arrives as an Intent extra, by adding the fragment
 * named by its listClass. When the layout has a detail container, selecting a record shows a
 * detail fragment beside the list; otherwise it starts the detail activity. A blank instance of
 * the setting item's model class serves two purposes. It subscribes this activity to the model's
 * deleted notification, so a detail pane showing a deleted record is cleared. It also fetches
 * defaults for a new record before the add dialog opens. All observer registrations are removed in
 * onDestroy.
 */
package com.torrovik.manager.manage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.torrovik.manager.BaseActionBarActivity;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.lang.reflect.Method;

public class SettingItemListActivity<ModelType extends ServiceModel> extends BaseActionBarActivity implements SettingItemListFragment.Callbacks<ModelType> {
    @SuppressWarnings("all")
    private static final String TAG                     = "Torrovik::" + SettingItemListActivity.class.getSimpleName();

    private boolean mTwoPane;
    private SettingListFragment.SettingItem mSettingItem;
    /**
     * Blank instance of mSettingItem.modelClass; stays null if the extra is missing or
     * instantiation throws, and then no deletion observer is registered.
     */
    protected ServiceModel model;

    public SettingListFragment.SettingItem getSettingItem() { return mSettingItem; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_item_list);

        // Set up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up button

        // Set the title
        mSettingItem = (SettingListFragment.SettingItem) getIntent().getSerializableExtra(SettingItemListFragment.ARG_ITEM);
        if (mSettingItem != null) {
            getSupportActionBar().setTitle(mSettingItem.title);
            // Any instantiation failure is swallowed here, leaving model null.
            try { model = (ServiceModel) mSettingItem.modelClass.newInstance(); } catch (Exception e) {}
        }

        // This runs only on first creation, because the fragment manager restores the list
        // fragment after recreation. mTwoPane is set on every creation, recreation included.
        mTwoPane = findViewById(R.id.setting_item_detail_container) != null;
        if (savedInstanceState == null) {
            try {
                Bundle       arguments    = new Bundle();
                arguments.putSerializable(SettingItemListFragment.ARG_ITEM, mSettingItem);
                // listClass must name a Fragment with a public no-argument constructor; if
                // creating it throws, the exception is ignored and no list fragment is added.
                Fragment     fragment     = (Fragment) mSettingItem.listClass.newInstance();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.setting_item_list_container, fragment).commit();

                if (findViewById(R.id.setting_item_detail_container) != null) {
                    mTwoPane = true;
                }
            } catch (Exception exception) {}
        }

        // Perform model observing
        if (model != null) {
            // The handler is found by name among this activity's public methods, and the
            // notification center later invokes it with the deleted record.
            NotificationCenter.getInstance().addObserver(model.getDeletedNotificationName(), this, this.getFirstMethodWithName("onModelDeleted"));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops every registration made for this activity, so no notification reaches it after it
        // is destroyed.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    /**
     * Scans public methods, inherited ones included, and returns the first whose name matches
     * regardless of parameter types, or null when none does.
     */
    private Method getFirstMethodWithName(String name) {
        for (Method method : this.getClass().getMethods()) {
            if (method.getName().equals(name)) return method;
        }
        return null;
    }

    // -- Model Delete Method Observer
    public void onModelDeleted(ModelType item) {
        // Check if detail fragment currently is displaying deleted model/item
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.setting_item_detail_container);
            // onItemSelected stores the record under "item", which is also the value of ARG_ITEM,
            // so this reads the displayed record back; the pane is removed only when its object ID
            // equals the deleted one.
            if (fragment != null && fragment.getArguments() != null) {
                if (((ServiceModel) fragment.getArguments().getSerializable(SettingItemListFragment.ARG_ITEM)).getObjectID().equals(item.getObjectID())) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
    }

    /**
     * Fetches default values through model.defaults before anything is shown, so the add dialog
     * starts from a prefilled record; addClass must implement SettingItemEditDialogInterface.
     */
    public void openNewDialog() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Loading defaults", true);
        model.defaults(new ServiceTaskResponseHandler<ServiceGetResponse<ModelType>>() {
            @Override public void onTaskCompleted(ServiceGetResponse<ModelType> resp) {
                progressDialog.dismiss();
                try {
                    SettingItemEditDialogInterface sdi = (SettingItemEditDialogInterface) mSettingItem.addClass.newInstance();
                    sdi.setItem(resp.item, mSettingItem);
                    sdi.show(getSupportFragmentManager(), "SettingItemEditDialogInterface", new SettingItemEditDialogInterface.Callbacks<ModelType>() {
                        @Override public void onSaveItem(ModelType item) {
                            // After a successful save the new record is opened like a selected
                            // one, in the detail pane or a detail activity.
                            SettingItemListActivity.this.onItemSelected(item);
                        }
                    });
                } catch (Exception e) {
                    // Failures creating or showing the dialog are reported the same way as service
                    // errors.
                    ServiceException.handle(TAG, SettingItemListActivity.this, e);
                }
            }

            @Override public void onError(Exception error) {
                progressDialog.dismiss();
                ServiceException.handle(TAG, SettingItemListActivity.this, error);
            }
        });
    }

    // -- List fragment callback
    @Override
    public void onItemSelected(ModelType item) {
        // Two-pane mode puts a new detailClass fragment in the detail container, with the setting
        // item under "setting_item" and the record under "item".
        if (mTwoPane) {
            Fragment arguments;
            try {
                arguments    = (Fragment) getSettingItem().detailClass.newInstance();
            } catch (Exception exception) {
                // If detailClass cannot be instantiated, the selection is silently ignored.
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("setting_item", getSettingItem());
            bundle.putSerializable("item", item);

            arguments.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.setting_item_detail_container, arguments).commit();
        } else {
            // Single-pane mode passes the same two extras to detailActivityClass instead.
            Intent detailIntent = new Intent(this, getSettingItem().detailActivityClass);
            detailIntent.putExtra("setting_item", getSettingItem());
            detailIntent.putExtra("item", item);
            startActivity(detailIntent);
        }
    }

    public void clearDetailFragment() {
        // Replacing the detail fragment with a plain Fragment leaves the detail pane empty.
        Fragment arguments = new Fragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.setting_item_detail_container, arguments).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The toolbar Up button behaves like Back.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

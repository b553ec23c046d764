/*
 * Hosts the detail fragment for one setting item. It reads the setting item and the model object
 * from the launching Intent, creates the fragment from detailClass, and passes both objects to it
 * as arguments. It also creates a throwaway instance of the model class to get the
 * deleted-notification name. It then registers onModelDeleted with NotificationCenter through
 * reflection, so the screen closes when its model is deleted. Observers are removed in onDestroy.
 */
package com.torrovik.manager.manage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.torrovik.manager.BaseActionBarActivity;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.service.ServiceModel;

import java.lang.reflect.Method;

public class SettingItemDetailActivity<ModelType extends ServiceModel> extends BaseActionBarActivity {

    private static final String TAG = "Torrovik::" + SettingItemDetailActivity.class.getSimpleName();

    /**
     * The model being shown, read from the "item" extra. It may be null.
     */
    protected ModelType mItem = null;
    /**
     * A throwaway instance of modelClass, used only to look up the deleted-notification name. It
     * stays null if there is no setting item or the class cannot be instantiated.
     */
    protected ServiceModel model = null;

    protected SettingListFragment.SettingItem mSettingItem = null;

    public SettingListFragment.SettingItem getSettingItem() {
        return mSettingItem;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_item_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        mSettingItem = (SettingListFragment.SettingItem)intent.getSerializableExtra("setting_item");
        mItem = (ModelType)intent.getSerializableExtra("item");

        if (mSettingItem != null) {
            // Create temporary model... should only be used for access to static properties
            try {
                // Any exception from newInstance leaves model null, so no deletion observer is
                // registered below.
                model = (ServiceModel)mSettingItem.modelClass.newInstance();
            } catch (Exception ex) {

            }
        }

        if (mItem != null) {
            getSupportActionBar().setTitle(mItem.getModelDisplayName());
        }

        // On recreation the fragment manager restores the existing fragment, so a new one is only
        // created on first launch.
        if (savedInstanceState == null) {
            Fragment fragment = null;

            try {
                Class detailClass = getSettingItem().detailClass;

                fragment = (Fragment)detailClass.newInstance();
            } catch (Exception ex) {
                Log.e(TAG, "Could not create detail fragment", ex);
            }

            // Without a setting item, or if detailClass cannot be instantiated, the screen cannot
            // show anything and closes.
            if (fragment == null) {
                finish();
                return;
            }

            Bundle arguments = new Bundle();

            arguments.putSerializable("setting_item", getSettingItem());
            // The fragment gets the same two objects under the same keys as the Intent extras.
            arguments.putSerializable("item", mItem);

            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setting_item_detail_container, fragment)
                    .commit();
        }

        // Register for notifications
        if (model != null) {
            NotificationCenter.getInstance().addObserver(model.getDeletedNotificationName(), this, getFirstMethodWithName("onModelDeleted"));
        }

    }

    @Override
    protected void onDestroy() {
        // Removes every registration for this activity, so NotificationCenter keeps no reference
        // after destruction.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    /**
     * getMethods only returns public methods, including inherited ones, and in no set order. If
     * there are several public methods with this name, which one is returned is not fixed. It
     * returns null if there are none.
     */
    private Method getFirstMethodWithName(String methodName) {
        Method[] methods = getClass().getMethods();

        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                return method;
            }
        }

        return null;
    }

    public void onModelDeleted(ModelType obj) {
        // The screen closes only when the deleted object has the same object id as the item shown.
        if (obj.getObjectID().equals(mItem.getObjectID())) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            onBackPressed();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

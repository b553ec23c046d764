/*
 * Shows one customer pass, passed in as the serialized "customerPass" intent extra, by hosting a
 * view fragment under a toolbar titled with the pass name. The up arrow behaves like the back
 * button.
 */
package com.torrovik.manager.customer;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.BaseActionBarActivity;
import com.torrovik.manager.R;
import com.torrovik.manager.service.CustomerPass;

public class CustomerPassViewActivity extends BaseActionBarActivity {

    CustomerPass mCustomerPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_pass_view);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCustomerPass = (CustomerPass)getIntent().getSerializableExtra("customerPass");

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, so a second copy is not stacked.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, CustomerPassViewFragment.newInstance(mCustomerPass))
                    .commit();
        }

        // The pass must have its pass object set, because the title reads its name.
        getSupportActionBar().setTitle(mCustomerPass.pass.name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Checks the plan's employee limit before the usual new-item dialog is allowed to open. A progress
 * dialog covers the account info request and is dismissed in both the success and the error
 * callback. When the limit is reached, an alert offers OK or opening the plan's upgrade URL.
 * Otherwise, or when the request fails, the parent class's openNewDialog runs as normal.
 */
package com.torrovik.manager.manage.employee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.torrovik.manager.manage.SettingItemListActivity;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class EmployeeListActivity extends SettingItemListActivity<Employee> {

    @Override
    public void openNewDialog() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Checking employees", false);

        new Auth().info(new ServiceTaskResponseHandler<ServiceGetResponse<Auth.Info>>() {
            @Override
            public void onTaskCompleted(final ServiceGetResponse<Auth.Info> response) {
                progressDialog.dismiss();

                // An employeeMax of 0 or less means no limit is enforced. For example, max 5 with
                // count 5 shows the alert, while max 0 with count 12 opens the dialog.
                if(response.item.plan.employeeMax > 0 && response.item.plan.employeeCount >= response.item.plan.employeeMax) {
                    new AlertDialog.Builder(EmployeeListActivity.this)
                            .setTitle("Add Employee")
                            .setMessage("You already have the maximum number of employees for your plan.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // OK has no action of its own; the alert button just closes the
                                // dialog.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            })
                            .setNeutralButton("Upgrade Plan", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The ACTION_VIEW intent lets the system choose an app to open
                                    // the plan URL.
                                    intent.setData(Uri.parse(response.item.plan.authenticatedPlanUrl));
                                    startActivity(intent);
                                }
                            })
                            .show();
                }
                else {
                    // super is qualified with the outer class because this code runs inside the
                    // anonymous handler.
                    EmployeeListActivity.super.openNewDialog();
                }
            }

            @Override
            public void onError(Exception error) {
                progressDialog.dismiss();
                // A failed check does not block adding; the normal dialog opens anyway.
                EmployeeListActivity.super.openNewDialog();
            }
        });
    }
}

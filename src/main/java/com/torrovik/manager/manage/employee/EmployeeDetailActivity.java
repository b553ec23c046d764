/*
 * Employee detail activity on the generic setting-item base; openDeleteDialog here does nothing.
 */
package com.torrovik.manager.manage.employee;

import com.torrovik.manager.manage.SettingItemDetailActivity;
import com.torrovik.manager.service.Employee;

public class EmployeeDetailActivity extends SettingItemDetailActivity<Employee> {

    public void openDeleteDialog()
    {
    }
}

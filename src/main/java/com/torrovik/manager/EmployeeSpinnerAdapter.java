/*
 * Spinner adapter that shows each Employee by its displayName, both in the closed spinner and in
 * its drop-down list.
 */
package com.torrovik.manager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torrovik.manager.service.Employee;

import java.util.ArrayList;

public class EmployeeSpinnerAdapter extends ArrayAdapter<Employee> {
    public EmployeeSpinnerAdapter(Context context, ArrayList<Employee> items) {
        super(context, R.layout.list_item_field_multi_item, items);
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        // Reuses the base adapter's view from list_item_field_multi_item, whose root must be a
        // TextView for this cast, and replaces its default text with displayName.
        TextView item = (TextView) super.getView(position, convertView, parent);
        Employee data = getItem(position);
        item.setText(data.displayName);
        return item;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return getView(position, convertView, parent);

    }
}

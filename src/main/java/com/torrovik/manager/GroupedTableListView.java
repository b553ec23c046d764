/*
 * ListView set up to display a GroupedTableAdapter. It has focusable rows, the table background
 * colour and no selection highlight, and a row click calls the item's selected(). The helper
 * methods cast the current adapter to GroupedTableAdapter and pass calls on to it.
 */
package com.torrovik.manager;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class GroupedTableListView extends ListView {
    private final static String TAG = "Torrovik::" + "GroupedTableFragment";

    enum CheckMode {
        None,
        Single,
        Multiple
    };

    /**
     * Public and defaults to Single.
     */
    public CheckMode checkMode = CheckMode.Single;

    public GroupedTableListView(Context context) {
        this(context, null);
    }

    public GroupedTableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupedTableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Installs an adapter at once so getTableAdapter and addItem work right after
        // construction. An adapter set later must also be a GroupedTableAdapter, or the cast in
        // getTableAdapter throws a ClassCastException.
        this.setAdapter(new GroupedTableFragment.GroupedTableAdapter());

        // Lets widgets inside rows take focus, while the list itself is offered focus before its
        // descendants.
        this.setItemsCanFocus(true);
        this.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        this.setBackgroundColor(GraphicsUtils.getColor(R.color.tableBackground));
        // An empty StateListDrawable draws nothing, which removes the pressed and selected
        // highlight.
        this.setSelector(new StateListDrawable());

        this.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GroupedTableFragment.GroupedTableAdapter.TableItem item = getItem(i);

                // A position with no item is skipped rather than dereferenced.
                if (item!=null) {
                    item.selected();
                }
            }
        });
    }

    public GroupedTableFragment.GroupedTableAdapter getTableAdapter() {
        return (GroupedTableFragment.GroupedTableAdapter)this.getAdapter();
    }

    public GroupedTableFragment.GroupedTableAdapter.TableItem addItem(GroupedTableFragment.GroupedTableAdapter.TableItem item) {
        return getTableAdapter().addItem(item);
    }

    public void clearItems() {
        getTableAdapter().removeAllItems();
    }

    public GroupedTableFragment.GroupedTableAdapter.TableItem getItem(int index) {
        return this.getTableAdapter().getItem(index);
    }



}

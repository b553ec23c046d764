/*
 * Lays out child views in a LinearLayout that, when numberOfRows is above 1, wraps them into
 * vertical LinearLayout groups of at most numberOfRows each. The row count comes from the
 * numberOfRows XML attribute or from setNumberOfRows. The single-argument addView routes children
 * through the grouping logic. With 2 rows, adding A, B and C gives one group holding A and B and a
 * second group holding C.
 */
package com.torrovik.manager;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ActionButtonContainer extends LinearLayout {
    private final static String TAG = "Torrovik::" + ActionButtonContainer.class.getSimpleName();
    private int mNumberOfRows = 1;

    public ActionButtonContainer(Context context) {
        super(context);
    }

    public ActionButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public ActionButtonContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttributes(attrs);
    }

    public ActionButtonContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setAttributes(attrs);
    }

    /**
     * Affects only views added later; existing groups keep their size.
     */
    public void setNumberOfRows(int numberOfRows) {
        mNumberOfRows = numberOfRows;
    }

    public int numberOfRows() {
        return mNumberOfRows;
    }

    private void setAttributes(AttributeSet attrs) {
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.ActionButtonContainer);
        // Falls back to 1, which adds children directly without grouping; the context-only
        // constructor keeps this same default.
        mNumberOfRows = arr.getInt(R.styleable.ActionButtonContainer_numberOfRows, 1);
        arr.recycle();
        Log.d(TAG, "numberOfRows: " + mNumberOfRows);
    }

    @Override
    public void addView(View child) {
        addView(child, false);
    }

    public void addView(View child, boolean newRow) {
        // Any value other than 1 groups children. With 0 or a negative count, the size check below
        // always passes, so each child gets its own group.
        if (mNumberOfRows == 1) {
            super.addView(child);
        } else {
            if (newRow) {
                LinearLayout group = new LinearLayout(getContext());
                group.setOrientation(VERTICAL);
                group.setVerticalGravity(Gravity.TOP);
                group.addView(child);
                super.addView(group);
            } else {
                if (getChildCount() != 0) {
                    View lastChild = getChildAt(getChildCount() - 1);
                    // a last child that is not a row makes the view start a new group
                    if (ViewGroup.class.isAssignableFrom(lastChild.getClass())) {
                        ViewGroup group = (ViewGroup) lastChild;

                        // A group that has reached numberOfRows children is closed, and the child
                        // opens a new one through the newRow path.
                        if (group.getChildCount() >= mNumberOfRows) {
                            addView(child, true);
                        } else {
                            group.addView(child);
                        }
                    } else {
                        addView(child, true);
                    }
                } else {
                    addView(child, true);
                }
            }
        }
    }
}

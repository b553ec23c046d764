/*
 * Implements Checkable on a FrameLayout by switching its background between two colors and by
 * showing or hiding a child with id checked. The colors come from the defaultBackground and
 * checkedBackground attributes, and only the two-argument constructor reads them.
 */
package com.torrovik.manager;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {

    private boolean mChecked = false;
    /**
     * With the other constructors both colors stay 0, so setChecked sets a transparent background
     * in either state.
     */
    private int mDefaultBackground;
    private int mCheckedBackground;

    public CheckableFrameLayout(Context context) {
        super(context);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CheckableFrameLayout, 0, 0);
        try {
            mDefaultBackground = array.getInt(R.styleable.CheckableFrameLayout_defaultBackground, 0);
            mCheckedBackground = array.getInt(R.styleable.CheckableFrameLayout_checkedBackground, 0);
        } finally {
            array.recycle();
        }
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // Looked up on each call, so a check view added later still follows the state; when there
        // is none, only the background changes.
        View check = findViewById(R.id.checked);

        if (mChecked) {
            setBackgroundColor(mCheckedBackground);
        } else {
            setBackgroundColor(mDefaultBackground);
        }

        if (check != null) {
            check.setVisibility((mChecked) ? VISIBLE : GONE);
        }
    }

    @Override
    public void toggle() {
        // Goes through setChecked so that the background and the check view update too.
        setChecked(!isChecked());
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }
}

/*
 * DialogFragment that runs the same step flow as the multi-step activity: a NonSwipeableViewPager
 * and MultiStepFragmentAdapter with a SlidingTabLayout that cannot be tapped. Its pages are built
 * in onCreateView on the child fragment manager. The dialog has no action bar, so the private
 * invalidateOptionsMenu fills the toolbar's menu from the current page fragment, and toolbar
 * clicks go to that fragment. Subclasses add pages in loadTabs, which runs before the tab strip is
 * bound.
 */
package com.torrovik.manager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public class MultiStepDialog extends BaseDialog implements MultiStepInterface {

    private MultiStepFragmentAdapter mSectionsPagerAdapter;
    private NonSwipeableViewPager mViewPager;
    private Toolbar mToolbar;

    private SlidingTabLayout mSlidingTabLayout;

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public NonSwipeableViewPager getViewPager() {
        return mViewPager;
    }


    public MultiStepFragmentAdapter getMultiStepFragmentAdapter() {
        return mSectionsPagerAdapter;
    }

    public void addTab(MultiStepFragmentAdapter.Tab tab) {
        mSectionsPagerAdapter.addTab(tab);
    }


    public void loadTabs() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes the dialog's own title bar, so only the toolbar shows a title.
        setStyle(STYLE_NO_TITLE, 0); //Used to hide title bar
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resizes the dialog window when the soft keyboard appears, so input fields on a page stay
        // visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_multi_step, container);

        // Uses the child fragment manager so the page fragments are nested in this dialog and go
        // away with it.
        mSectionsPagerAdapter = new MultiStepFragmentAdapter(getChildFragmentManager(), this);

        mViewPager = (NonSwipeableViewPager) layout.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mToolbar = (Toolbar)layout.findViewById(R.id.toolbar);
        // Menu clicks go to the current page fragment; unlike invalidateOptionsMenu, this code
        // does not check for a null fragment.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return getMultiStepFragmentAdapter().getItem(mViewPager.getCurrentItem()).onOptionsItemSelected(item);
            }
        });

        // Applies a title that was set before the view existed.
        if (mTitle != null) {
            mToolbar.setTitle(mTitle);
        }

        loadTabs();

        mSlidingTabLayout = (SlidingTabLayout) layout.findViewById(R.id.sliding_tab_strip);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabTorrovikColorizer());
        mSlidingTabLayout.setUserInteractionEnabled(false);

        mSlidingTabLayout.setViewPager(mViewPager);

        // Unlike the activity, this calls onPageEntered on every page change, with no check that
        // the fragment is attached.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);
                invalidateOptionsMenu();

                MultiStepFragmentAdapter.TabFragmentListener listener = (MultiStepFragmentAdapter.TabFragmentListener)(getMultiStepFragmentAdapter().getItem(mViewPager.getCurrentItem()));

                listener.onPageEntered();
            }
        });

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilds the toolbar menu once the view and pages exist.
        invalidateOptionsMenu();
    }

    /**
     * Clears the toolbar menu and lets the current page fragment inflate into it with the
     * activity's MenuInflater. It reads mToolbar and mViewPager, so it must only run after
     * onCreateView.
     */
    private void invalidateOptionsMenu() {
        mToolbar.getMenu().clear();
        Fragment fragment = this.getMultiStepFragmentAdapter().getItem(this.getViewPager().getCurrentItem());
        if (fragment != null) {
            fragment.onCreateOptionsMenu(mToolbar.getMenu(), getActivity().getMenuInflater());
        }
    }

    private boolean mShowPositiveButton = false;
    public void                    setShowPositiveButton(boolean state) {
        mShowPositiveButton = state;
    }
    public boolean                 showPositiveButton() {
        return mShowPositiveButton;
    }

    private boolean mShowNegativeButton = false;
    public void                    setShowNegativeButton(boolean state) {
        mShowNegativeButton = state;
    }

    public boolean                 showNegativeButton() {
        return mShowNegativeButton;
    }

    private boolean mShowNeutralButton = false;
    public void                    setShowNeutralButton(boolean state) {
        mShowNeutralButton = state;
    }

    public boolean                 showNeutralButton() {
        return mShowNeutralButton;
    }

    private String mPositiveButtonTitle;
    public void setPositiveButtonTitle(String positiveButtonTitle) {
        mPositiveButtonTitle = positiveButtonTitle;
    }

    public String positiveButtonTitle() {
        return mPositiveButtonTitle;
    }


    private String mNegativeButtonTitle;
    public void setNegativeButtonTitle(String negativeButtonTitle) {
        mNegativeButtonTitle = negativeButtonTitle;
    }

    public String negativeButtonTitle() {
        return mNegativeButtonTitle;
    }

    private String mNeutralButtonTitle;
    public void setNeutralButtonTitle(String neutralButtonTitle) {
        mNeutralButtonTitle = neutralButtonTitle;
    }

    public String neutralButtonTitle() {
        return mNeutralButtonTitle;
    }

    private String mTitle;
    /**
     * Updates the toolbar at once if the view exists; otherwise onCreateView applies the stored
     * title.
     */
    public void setTitle(String title) {
        mTitle = title;

        if (mToolbar!=null) {
            this.getToolbar().setTitle(mTitle);
        }
    }


    /**
     * The menu is rebuilt for any started fragment, but onPageEntered is called only when that
     * fragment is the current page.
     */
    public void onTabFragmentStart(Fragment fragment) {
        this.invalidateOptionsMenu();

        Fragment nextFragment = this.getMultiStepFragmentAdapter().getItem(this.getViewPager().getCurrentItem());
        if (fragment==nextFragment) {
            MultiStepFragmentAdapter.TabFragmentListener listener = (MultiStepFragmentAdapter.TabFragmentListener) fragment;
            listener.onPageEntered();
        }
    }

    /**
     * ViewPager.setCurrentItem clamps an index past the last page to the last page, so this call
     * does nothing on the final step.
     */
    public void moveToNextTab(boolean animate) {
        this.moveToTab(this.getViewPager().getCurrentItem()+1, animate);
    }

    public void moveToPreviousTab(boolean animate) {
        this.moveToTab(this.getViewPager().getCurrentItem()-1, animate);
    }

    public void moveToTab(int index, boolean animate) {
        this.getViewPager().setCurrentItem(index, animate);
    }

}

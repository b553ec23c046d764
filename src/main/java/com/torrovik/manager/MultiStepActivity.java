/*
 * Activity that presents a sequence of steps as pages of a NonSwipeableViewPager, fed by a
 * MultiStepFragmentAdapter. The SlidingTabLayout shows the steps but ignores touches, so steps
 * change only through the moveTo methods, the up button or back. Subclasses override loadTabs and
 * call addTab there. The toolbar menu is rebuilt from whichever page fragment is current. Every
 * page fragment must implement TabFragmentListener, whose onPageEntered is called on a page change
 * or from onTabFragmentStart.
 */
package com.torrovik.manager;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public class MultiStepActivity extends BaseActionBarActivity implements MultiStepInterface {
    private static final String TAG = "Torrovik::" + "MultiStepActivity";

    private MultiStepFragmentAdapter mSectionsPagerAdapter;

    private Toolbar mToolbar;

    private NonSwipeableViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public NonSwipeableViewPager getViewPager() {
        return mViewPager;
    }

    public void loadTabs() {
    }

    public MultiStepFragmentAdapter getSectionsPagerAdapter() {
        return mSectionsPagerAdapter;
    }

    public MultiStepFragmentAdapter getMultiStepFragmentAdapter() {
        return mSectionsPagerAdapter;
    }

    public void addTab(MultiStepFragmentAdapter.Tab tab) {
        mSectionsPagerAdapter.addTab(tab);
    }

    /**
     * Setting the adapter again makes the pager discard its pages and query the adapter afresh,
     * for example after tabs are added outside loadTabs.
     */
    public void forceViewPagerReload() {
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_step);

        mSectionsPagerAdapter = new MultiStepFragmentAdapter(getSupportFragmentManager(), this);
        mViewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);


        // Runs after the adapter is attached and before the strip is bound, so the strip builds
        // its tabs from the filled adapter.
        loadTabs();

        // Bind the tabs to the ViewPager
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tab_strip);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabTorrovikColorizer());
        // Tapping a tab does not switch pages.
        mSlidingTabLayout.setUserInteractionEnabled(false);

        mSlidingTabLayout.setViewPager(mViewPager);

        // On each page change the menu is rebuilt and the new current fragment is told it was
        // entered, but only if it is already attached. A page that is not yet attached is handled
        // by onTabFragmentStart once it starts.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);
                invalidateOptionsMenu();

                // This cast throws if a page fragment does not implement TabFragmentListener.
                MultiStepFragmentAdapter.TabFragmentListener listener = (MultiStepFragmentAdapter.TabFragmentListener)(getMultiStepFragmentAdapter().getItem(getViewPager().getCurrentItem()));
                Fragment fragment = (Fragment)listener;

                if (fragment.isAdded()) {
                    listener.onPageEntered();
                }
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        invalidateOptionsMenu();
    }

    /**
     * Called with a fragment that has just started. It rebuilds the menu and, only when that
     * fragment is the current page, fills the toolbar menu from it and calls onPageEntered. This
     * covers a page that became current before it was attached.
     */
    public void onTabFragmentStart(Fragment fragment) {
        Fragment nextFragment = (Fragment)(getMultiStepFragmentAdapter().getItem(getViewPager().getCurrentItem()));
        this.invalidateOptionsMenu();
        if (fragment==nextFragment) {
            MultiStepFragmentAdapter.TabFragmentListener listener = (MultiStepFragmentAdapter.TabFragmentListener) fragment;

            fragment.onCreateOptionsMenu(mToolbar.getMenu(), getMenuInflater());

            listener.onPageEntered();
        }
    }


    /**
     * No bounds check is needed here, because ViewPager.setCurrentItem clamps the index: on the
     * last of 3 pages, index 3 is clamped to 2.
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

    public void moveToFirstTab(boolean animate) {
        this.moveToTab(0, animate);
    }

    public void moveToLastTab(boolean animate) {
        Log.d(TAG, "move to last ta");
        // With 4 tabs this moves to index 3.
        this.moveToTab(this.getViewPager().getAdapter().getCount()-1, animate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The activity adds no items of its own; the menu holds only what the current page
        // fragment adds.
        menu.clear();

        Fragment fragment = (Fragment)(this.getMultiStepFragmentAdapter().getItem(this.getViewPager().getCurrentItem()));
        if (fragment!=null) {
            fragment.onCreateOptionsMenu(menu, getMenuInflater());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes back one step, and leaves the activity only from the first step.
                if (getViewPager().getCurrentItem() > 0) {
                    this.moveToPreviousTab(true);
                } else {
                    onBackPressed();
                }
                return true;

            default:
                // Other items go to the current page fragment; the superclass sees them only when
                // the adapter returns no fragment.
                Fragment fragment = (Fragment)(this.getMultiStepFragmentAdapter().getItem(this.getViewPager().getCurrentItem()));
                if (fragment!=null) {
                    return fragment.onOptionsItemSelected(item);
                }
                else {
                    return super.onOptionsItemSelected(item);
                }
        }
    }

    @Override
        public void onBackPressed() {
        // Back behaves like the up button: it steps backwards until the first page and then leaves
        // the activity.
        if (mViewPager.getCurrentItem() > 0) {
            this.moveToPreviousTab(true);
        } else {
            super.onBackPressed();
        }
        }


}

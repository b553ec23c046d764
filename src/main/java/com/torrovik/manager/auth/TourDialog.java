/*
 * Shows a cancellable dialog with no title bar that walks through eight tour pages in a swipeable
 * pager. onCreateView inflates the layout and attaches a SectionsPagerAdapter to the ViewPager. It
 * then fills the adapter with Tab entries, each pairing a tab name with a TourStepFragment built
 * from an image resource, a title and a caption. The toolbar's Next item steps forward through
 * moveToNextTab, and its Done item dismisses the dialog. The navigation methods read mViewPager
 * and mSectionsPagerAdapter, so they need onCreateView to have run first.
 */
package com.torrovik.manager.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torrovik.manager.R;

import java.util.ArrayList;
import java.util.Locale;

public class TourDialog extends DialogFragment {

    Toolbar mToolbar;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    public TourDialog() {
        // Lets the back button and touches outside the dialog close the tour, as well as the Done
        // item.
        setCancelable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style is set here, before the dialog itself is built, so the window gets no title
        // bar; the 0 keeps the default theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_tour, container, false);

        // Create the adapter that will return a fragment for each tour step.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        // Tabs are added after the adapter is attached, and each addTab notifies the adapter, so
        // the pager picks up pages as they arrive.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // The order of these calls sets the page order: Sidebar is page 0 and Manage is page 7.
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Sidebar", TourStepFragment.newInstance(R.drawable.tour_1_sidebar, "Sidebar", "Control Torrovik from the sidebar...")));
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Bookings", TourStepFragment.newInstance(R.drawable.tour_2_bookings, "Bookings", "See all of your bookings at a glance...")));
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Sales", TourStepFragment.newInstance(R.drawable.tour_3_sales, "Sales", "Easily see all sales / invoices...")));
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Edit Sale", TourStepFragment.newInstance(R.drawable.tour_4_edlt_sale, "Edit Sale", "Add products, services, reservations, charges and discounts...")));
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Customers", TourStepFragment.newInstance(R.drawable.tour_5_customers, "Customers", "All of your customers available at your fingertips, including all appointment and invoice history...")));
        // The tab name only feeds getPageTitle, while the page shows the title argument, so the
        // two can differ, as with Customer and View Customer here.
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Customer", TourStepFragment.newInstance(R.drawable.tour_6_customer, "View Customer", "Customer details, including appointment history, invoice history, gift cards and passes...")));
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Roster", TourStepFragment.newInstance(R.drawable.tour_7_roster, "Roster", "Full employee roster, including normal hours...")));
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Manage", TourStepFragment.newInstance(R.drawable.tour_8_manage, "Manage", "Manage all aspects of your business. Products, stock control, services, taxes, custom fields, and more...")));

        mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.menu_tour);
        mToolbar.setTitle("Tour");
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Next moves forward one page with animation, and on the last page moveToTab
                // ignores it. Done closes the dialog, and other item ids fall through untouched.
                switch (item.getItemId()) {
                    case R.id.action_next:
                        moveToNextTab(true);
                        break;
                    case R.id.action_done:
                        dismiss();
                        break;
                }
                return false;
            }
        });

        return view;
    }

    /*
     * Public
     */

    public void moveToNextTab(boolean animate) {
        // From page 7 of 8 this asks for page 8, which moveToTab rejects, so Next does nothing at
        // the end.
        moveToTab(mViewPager.getCurrentItem()+1, animate);
    }

    public void moveToPreviousTab(boolean animate) {
        // From page 0 this asks for -1, which moveToTab drops.
        moveToTab(mViewPager.getCurrentItem()-1, animate);
    }

    public void moveToTab(int tab, boolean animate) {
        // Ensure that the tab is within range
        if (tab < 0) return;
        // Valid indexes run from 0 to getCount()-1; with 8 tabs, index 8 and above never reach the
        // pager.
        if (tab >= mSectionsPagerAdapter.getCount()) return;

        // Move to the target tab
        mViewPager.setCurrentItem(tab, animate);
    }

    /*
     * SectionsPagerAdapter
     */

    public static class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds the pages in display order; getItem and getPageTitle index straight into it, so
         * every position they get must be below its size.
         */
        private ArrayList<Tab> mTabs = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addTab(Tab tab) {
            mTabs.add(tab);
            // Tells the ViewPager that the count changed; together with getItemPosition below,
            // this makes existing pages rebuild as well.
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment instance stored in the Tab, so the same object is handed back
            // whenever the pager asks for that position.
            return mTabs.get(position).fragment;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Uppercases with the device's default locale, so Sidebar shows as SIDEBAR.
            return mTabs.get(position).name.toUpperCase(l);
        }

        // When data changed, update adapter to destroy all Fragments.
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every current page as gone on each notifyDataSetChanged, so the
            // pager drops its pages and asks getItem for all of them again.
            return POSITION_NONE;
        }

        /*
         * Tabs
         */

        public static class Tab {
            String name;
            Fragment fragment;

            public Tab(String name, Fragment fragment) {
                this.name = name;
                this.fragment = fragment;
            }
        }
    }

    /*
     * TourStepFragment
     */

    public static class TourStepFragment extends Fragment {

        public static final String ARG_IMAGE_ID = "imageID";
        public static final String ARG_CAPTION = "caption";
        public static final String ARG_TITLE = "title";

        private int imageID;
        private String caption;
        private String title;

        private ImageView mImageView;
        private TextView mTitleView;
        private TextView mCaptionView;

        public TourStepFragment() {
            // Required empty public constructor
        }

        /**
         * Puts the values in an arguments Bundle rather than fields, so the framework can restore
         * them when it recreates the fragment through the empty constructor.
         */
        public static TourStepFragment newInstance(int imageID, String title, String caption) {
            TourStepFragment fragment = new TourStepFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_IMAGE_ID, imageID);
            args.putString(ARG_CAPTION, caption);
            args.putString(ARG_TITLE, title);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reads what newInstance stored; a fragment built only with the empty constructor has
            // no arguments here.
            imageID = getArguments().getInt(ARG_IMAGE_ID);
            title = getArguments().getString(ARG_TITLE);
            caption = getArguments().getString(ARG_CAPTION);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_tour_step, container, false);
            mImageView = view.findViewById(R.id.image);
            mTitleView = view.findViewById(R.id.title);
            mCaptionView = view.findViewById(R.id.caption);

            // onCreate runs before onCreateView, so the fields already hold the stored image,
            // title and caption when the views are filled.
            mImageView.setImageResource(imageID);
            mTitleView.setText(title);
            mCaptionView.setText(caption);

            return view;
        }
    }
}

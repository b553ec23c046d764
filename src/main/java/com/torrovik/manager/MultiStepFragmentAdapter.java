/*
 * Supplies a view pager with pages from a growing list of titled fragments. Callers append Tab
 * entries through addTab, and the pager reads the count, fragment and title by position from that
 * same list. Because getItemPosition reports every page as unchanged, pages that already exist are
 * kept when the list grows. reloadTabs asks each GroupedTableFragment page to rebuild its content
 * in place.
 */
package com.torrovik.manager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class MultiStepFragmentAdapter extends FragmentStatePagerAdapter {

    public interface TabFragmentListener<ParentType> {
        public ParentType getMultiStepParent();
        public void       onPageEntered();
    }
    
    
    public static class Tab {
        protected String   title;
        protected Fragment fragment;
        
        public Tab(String mTitle, Fragment mFragment){
            title       = mTitle;
            fragment    = mFragment;
        }
    }
       
    private MultiStepInterface      mParent;
    private ArrayList<Tab>          mTabs                           = new ArrayList<Tab>();

    
    public MultiStepFragmentAdapter(FragmentManager fm, MultiStepInterface parent) {
        super(fm);
        mParent = parent;
    }
    
    /**
     * Only GroupedTableFragment pages are refreshed, and other fragment types are left as they
     * are.
     */
    public void reloadTabs(){
        for(Tab tab: mTabs){
            if(tab.fragment instanceof GroupedTableFragment){
                ((GroupedTableFragment)tab.fragment).rebuild();
            }
        }
    }
    
    public void addTab(Tab tab){
        mTabs.add(tab);
        // This makes the pager re-read the page count, so the new tab appears.
        notifyDataSetChanged();
    }
    
  
    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance rather than creating a new one, so the pager keeps reusing
        // the fragment passed in with the tab. An out-of-range position throws from the list.
        Fragment fragment = mTabs.get(position).fragment;

        return fragment;
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs.get(position).title;
    }

    @Override
    public int getItemPosition(Object object) {
        // Tabs are only ever appended, so existing pages keep their positions and are not
        // rebuilt on notifyDataSetChanged.
        return POSITION_UNCHANGED;
    }
}

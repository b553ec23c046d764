/*
 * Declares the calls a multi-step screen offers for moving between tabs, with optional animation,
 * and for reaching and extending its page adapter.
 */
package com.torrovik.manager;

public interface MultiStepInterface {
    
    public void moveToNextTab(boolean animated);
    public void moveToPreviousTab(boolean animated);
    public void moveToTab(int index, boolean animated);
    public MultiStepFragmentAdapter getMultiStepFragmentAdapter();
    public void addTab(MultiStepFragmentAdapter.Tab tab);
    
    public void loadTabs();
}

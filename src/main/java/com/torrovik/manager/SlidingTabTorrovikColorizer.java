package com.torrovik.manager;

/**
 * Underlines the selected tab in the app's green.
 */
public class SlidingTabTorrovikColorizer implements SlidingTabLayout.TabColorizer {
    @Override
    public int getIndicatorColor(int position) {
        return GraphicsUtils.getColor(R.color.TorrovikGreen);
    }
}

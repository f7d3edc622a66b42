/*
 * Picks the DashboardActivity variant that keeps the action bar and shows a content ad.
 */
package com.welladex.ahmed;

/**
 * The launcher: the dashboard with its action bar and content ad.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected boolean hidesActionBar() {
        return false;
    }

    @Override
    protected boolean hasContentAd() {
        return true;
    }
}

package com.BraneLix.DogSounds;

/**
 * The app's start: the root dashboard.
 */
public class MainDashboardActivity extends DashboardActivity {

    @Override
    protected boolean usesCompactActionBar() {
        return true;
    }

    @Override
    protected boolean showsContentAd() {
        return true;
    }
}

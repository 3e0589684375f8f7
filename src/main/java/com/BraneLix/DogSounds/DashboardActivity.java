/*
 * Abstract base for dashboard screens. Subclasses answer two abstract flags: whether the compact
 * action bar disables the home button, and whether a content ad is loaded. Banner ads load through
 * AdHelper on every create. The options menu gets an always-visible share action that starts the
 * intent from ShareIntents, while other items go first to MenuHelper and then to the superclass.
 */
package com.BraneLix.DogSounds;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    /**
     * -1 means no match. onCreate sets it to this class's position in getActivityClassNames, but
     * only when the action bar is not compact.
     */
    int matchedIndex = -1;
    private ImageView headerImage;

    protected abstract boolean usesCompactActionBar();
    protected abstract boolean showsContentAd();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(usesCompactActionBar()) {
            ActionBar appBar = getSupportActionBar();
            if(appBar != null) {
                appBar.setHomeButtonEnabled(false);
            }
        } else if(matchedIndex == -1) {
            String[] theClasses = getActivityClassNames();
            String theClassName = getClass().getName();
            // Entries are matched as names relative to the package, and the first match wins. For
            // example, an entry "MainActivity" matches the class named package + ".MainActivity".
            String thePrefix = getPackageName() + ".";
            for(int i = 0, n = theClasses.length; i < n; ++i) {
                if(theClassName.equals(thePrefix + theClasses[i])) {
                    matchedIndex = i;
                    break;
                }
            }
        }
        if(showsContentAd()) {
            findViewById(R.id.contentAdLayout);
            com.BraneLix.DogSounds.AdHelper.loadContentAd();
        }
        com.BraneLix.DogSounds.AdHelper.loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if(menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // Added in code after the inflated menu, always shown in the app bar with the share icon.
        MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if(shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the drawables means the view no longer holds its images once the activity is
        // gone.
        if(headerImage != null) {
            headerImage.setImageDrawable(null);
            headerImage.setBackgroundDrawable(null);
            headerImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.share) {
            startActivity(ShareIntents.createShareIntent(this));
            return true;
        } else {
            // MenuHelper gets the first chance; the superclass sees only items that MenuHelper
            // does not handle.
            return MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

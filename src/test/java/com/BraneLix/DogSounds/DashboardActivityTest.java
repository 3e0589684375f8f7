/*
 * Tests the app's dashboard activities under Robolectric. The launcher activity, found through the
 * package manager as a launcher would find it, has a disabled home button. Its share item opens a
 * chooser around a send intent that names the app, and its home item finishes it. SubDashboard, a
 * dashboard that is not the root, checks the index it matches in its list of class names.
 */
package com.BraneLix.DogSounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app's start: the launcher activity, resolved as a launcher does and resumed. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void launcherStartsTheRootDashboard() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one activity of the package may answer the launcher intent.
        assertEquals(1, found.size());
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();

        View home = activity.findViewById(android.R.id.home);
        // The view with the home id need not be clickable itself; the loop walks up to the
        // clickable parent that carries the enabled state.
        while (!home.isClickable()) {
            home = (View) home.getParent();
        }
        assertFalse(home.isEnabled());

        MenuItem share = shadowOf(activity).getOptionsMenu().findItem(R.id.share);
        assertEquals(activity.getString(R.string.options_menu_share), share.getTitle().toString());
        assertNotNull(share.getIcon());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.app_name)));

        // clickMenuItem hands the item straight to the activity, so home still works even though
        // its view is disabled.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    public static class SubDashboard extends DashboardActivity {
        @Override
        protected boolean usesCompactActionBar() {
            return false;
        }

        @Override
        protected boolean showsContentAd() {
            return false;
        }

        @Override
        protected String[] getActivityClassNames() {
            // An entry with the package prefix does not match.
            return new String[] {"MainDashboardActivity", getClass().getName(), "DashboardActivityTest$SubDashboard"};
        }
    }

    @Test
    public void dashboardThatIsNotTheRootFindsItsIndex() {
        // Index 1 is the full name with the package prefix and does not match, so the short name
        // at index 2 does.
        assertEquals(2, Robolectric.buildActivity(SubDashboard.class).create().get().matchedIndex);
    }
}

/*
 * Stand-in for the support library's AppCompatActivity, which no registry here serves: a framework
 * Activity whose support action bar wraps the framework action bar of its theme.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /** Null when the theme has no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper on each call; AppCompat keeps one.
        return actionBar != null ? new ActionBar(actionBar) : null;
    }
}

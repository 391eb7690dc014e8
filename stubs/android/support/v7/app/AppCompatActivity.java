// Stand-in for appcompat-v7's AppCompatActivity: a support-v4 FragmentActivity whose support
// action bar is the framework action bar, and whose support toolbar is handed to setActionBar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar mSupportActionBar;

    /** The framework action bar wrapped, or null when the activity has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (mSupportActionBar == null || mSupportActionBar.getFrameworkBar() != bar) {
            mSupportActionBar = new ActionBar(bar);
        }
        return mSupportActionBar;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}

// Stand-in for appcompat-v7's activity delegate AppCompatDelegate, used by an
// activity that is not an AppCompatActivity (a PreferenceActivity): action bar, toolbar, menu
// inflater, title and content view, handed on to the framework Activity and its Window.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class AppCompatDelegate {
    private final Activity mActivity;
    private ActionBar mActionBar;
    private MenuInflater mMenuInflater;

    private AppCompatDelegate(Activity activity) {
        mActivity = activity;
    }

    /** Delegate for the activity; callback is not used (callers pass null). */
    public static AppCompatDelegate create(Activity activity, Object callback) {
        return new AppCompatDelegate(activity);
    }

    /** The activity's action bar, or null when it has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar == null) {
            return null;
        }
        if (mActionBar == null || mActionBar.getFrameworkBar() != bar) {
            mActionBar = new ActionBar(bar);
        }
        return mActionBar;
    }

    /** Sets the toolbar as the activity's action bar. */
    public void setSupportActionBar(Toolbar toolbar) {
        mActivity.setActionBar(toolbar);
    }

    /** Menu inflater (the activity routes its own getMenuInflater here). */
    public MenuInflater getMenuInflater() {
        if (mMenuInflater == null) {
            android.app.ActionBar bar = mActivity.getActionBar();
            mMenuInflater = new MenuInflater(bar != null ? bar.getThemedContext() : mActivity);
        }
        return mMenuInflater;
    }

    /** Installs the view factory: nothing to install, framework views are used. */
    public void installViewFactory() {
    }

    /** onCreate. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** onPostCreate. */
    public void onPostCreate(Bundle savedInstanceState) {
    }

    /** onConfigurationChanged. */
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** Title change: shown on the action bar. */
    public void setTitle(CharSequence title) {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    /** onPostResume. */
    public void onPostResume() {
    }

    /** onStop. */
    public void onStop() {
    }

    /** onDestroy. */
    public void onDestroy() {
    }

    /** Rebuilds the options menu, as Activity.invalidateOptionsMenu does. */
    public void invalidateOptionsMenu() {
        Window window = mActivity.getWindow();
        if (!window.hasFeature(Window.FEATURE_OPTIONS_PANEL)) {
            return;
        }
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar == null || !bar.invalidateOptionsMenu()) {
            window.invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
        }
    }

    /** setContentView(layout). */
    public void setContentView(int layoutResId) {
        mActivity.getWindow().setContentView(layoutResId);
    }

    /** setContentView(view). */
    public void setContentView(View view) {
        mActivity.getWindow().setContentView(view);
    }

    /** setContentView(view, params). */
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mActivity.getWindow().setContentView(view, params);
    }

    /** addContentView(view, params). */
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        mActivity.getWindow().addContentView(view, params);
    }
}

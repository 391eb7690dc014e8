// Stand-in for appcompat-v7's ActionBar, handing on to the framework
// android.app.ActionBar of the activity.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {
    private final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    android.app.ActionBar getFrameworkBar() {
        return mBar;
    }

    /** Icon from a drawable resource. */
    public void setIcon(int resId) {
        mBar.setIcon(resId);
    }

    /** Icon from a drawable. */
    public void setIcon(Drawable icon) {
        mBar.setIcon(icon);
    }

    /** Title from a string resource. */
    public void setTitle(int resId) {
        mBar.setTitle(resId);
    }

    /** Shows home as "up". */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows the home icon. */
    public void setDisplayShowHomeEnabled(boolean showHome) {
        mBar.setDisplayShowHomeEnabled(showHome);
    }
}

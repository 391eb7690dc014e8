/*
 * Preference that asks for confirmation and, on the positive button, deletes the connector named
 * by connid, records the deletion, reloads the main object and backs out of prefActivity if one
 * was set. connid and prefActivity are public fields that the owner assigns before the dialog is
 * confirmed.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

public class DeleteConnectorPrefDialog extends DialogPreference
{
    private IHMain mIHm;

    protected Context context;
    public String connid;
    public Activity prefActivity = null;

    public DeleteConnectorPrefDialog(Context context)
    {
        this(context, null);
    }

    public DeleteConnectorPrefDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        GalnoNoApplication ihApp = (GalnoNoApplication) context.getApplicationContext();
        this.mIHm = ihApp.getIhMain();
        this.setDialogMessage(context.getString(R.string.msg_confirmredeletesystem));
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        super.onClick(dialog, which);
        // -1 is the value of DialogInterface.BUTTON_POSITIVE; any other button only gets the
        // superclass handling.
        if (which == -1) // User clicked yes
        {
            mIHm.deleteSystem(connid);

            // Only the connector code taken from the id is sent to analytics.
            AnalyticsTracker.getInstance().trackConnectorDeletion(IHUtils.extractConnectorCode(connid));
            mIHm.performIHMainReload();
            if (prefActivity != null)
            {
                prefActivity.onBackPressed();
            }
        }
    }
}

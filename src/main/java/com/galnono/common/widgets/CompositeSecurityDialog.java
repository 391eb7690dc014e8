/*
 * Modal list dialog that shows a group of security sensors with name, icon and relative time of
 * the last trip, and paints a row red when the sensor counts as tripped. A row counts as tripped
 * when isTripped() differs from invertIcon, so invertIcon flips both the highlighting and the
 * sort. The list is sorted once in onCreate. Afterwards each device change calls this Observer,
 * which posts a Message to a Handler that refreshes the adapter; that Handler holds the dialog
 * weakly, and dismissing removes the observers.
 */
package com.galnono.common.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.IHDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class CompositeSecurityDialog extends PopupDialog implements DialogInterface.OnDismissListener, Observer {

    private static final String TAG = "IH_CompositeSecurityDialog";

    private ArrayList<IHDevice> devices = new ArrayList<>();
    private ArrayAdapter adapter = null;
    private boolean invertIcon = false;
    /**
     * Created in the constructor with no Looper given, so refreshes run on the looper of the
     * thread that built the dialog, whatever thread calls update().
     */
    private DlgUpdateHandler mUpdateHandler = null;

    public CompositeSecurityDialog(IHDevActivity activity, ArrayList<IHDevice> devices, boolean invertIcon) {
        super(activity);
        // The caller's list is stored, not copied, so the sort in onCreate reorders it in place.
        this.devices = devices;
        this.invertIcon = invertIcon;
        mUpdateHandler = new DlgUpdateHandler(this);
    }

    private void updateValues() {
        // Only redraws rows and does not re-sort, so a sensor that trips later turns red but keeps
        // its position.
        adapter.notifyDataSetChanged();
    }

    protected void handleMessage(Message inputMsg)
    {
        IHUtils.logDebug(TAG, "Device Triggered Updating values");
        updateValues();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setCancelable(false);
        setIcon(R.DrawableRes.ic_iso_black_48dp);
        setTitle(R.StringIds.menu_associateddevices);

        setButton(BUTTON_NEGATIVE, activity.getResources().getString(R.StringIds.menu_close),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                    }
                });

        ListView deviceListView = new ListView(activity);
        deviceListView.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT ) );
        deviceListView.setId(android.R.id.list);

        // Sort them: tripped sensors first, then the ones with the latest trip date.
        Collections.sort(devices, new Comparator<IHDevice>() {
            @Override
            public int compare(IHDevice rawA, IHDevice rawB) {
                try {
                    ASecuritySensor a = (ASecuritySensor) rawA;
                    ASecuritySensor b = (ASecuritySensor) rawB;
                    // Example with invertIcon false: a tripped sensor compared with an untripped
                    // one returns -1 and comes first; with invertIcon true the untripped one comes
                    // first.
                    if ((a.isTripped() != invertIcon) != (b.isTripped() != invertIcon)) {
                        return (a.isTripped() != invertIcon) ? -1 : 1;
                    }
                    if (a.getLastTrip() != null && b.getLastTrip() != null) {
                        // When both have a date, the reversed comparison puts the newest trip
                        // first; a sensor with a date comes before one without.
                        return b.getLastTrip().compareTo(a.getLastTrip());
                    }
                    if (a.getLastTrip() != null) {
                        return -1;
                    }
                    if (b.getLastTrip() != null) {
                        return 1;
                    }
                } catch (Exception ex) {
                    IHUtils.logWarnWithError(TAG, "Could not compare SecurityDevices", ex);
                }
                return 0;
            }
        });

        // Storing into an ASecuritySensor[] throws ArrayStoreException for any other element type,
        // so the list must hold only sensors.
        final ASecuritySensor[] arrDevices = devices.toArray(new ASecuritySensor[devices.size()]);
        // The array holds the same device objects as the list, so notifyDataSetChanged shows their
        // current state.
        adapter = new ArrayAdapter<ASecuritySensor>(activity, R.LayoutIds.devicelist_item, R.ViewIds.text1, arrDevices) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView tv = (TextView) view.findViewById(R.ViewIds.text1);
                tv.setText(arrDevices[position].getName());

                ImageView icon = (ImageView) view.findViewById(R.ViewIds.icon);
                icon.setImageResource(arrDevices[position].getDefaultDeviceIcon());

                if (arrDevices[position].getLastTrip() != null) {
                    tv = (TextView) view.findViewById(R.ViewIds.text2);
                    Date lastTrip = arrDevices[position].getLastTrip();
                    String strDate = getContext().getResources().getString(R.StringIds.unknown);
                    if (lastTrip != null) {
                        // The time is shown relative to now with second resolution; a trip older
                        // than a day is shown as a date and time.
                        strDate = DateUtils.getRelativeDateTimeString(getContext(), lastTrip.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                    tv.setText(getContext().getResources().getString(R.StringIds.menu_last) + " " + strDate);
                } else {
                    ((TextView) view.findViewById(R.ViewIds.text2)).setText("");
                }

                if (arrDevices[position].isTripped() != invertIcon) {
                    view.setBackgroundColor(getContext().getResources().getColor(R.ColorRes.red));
                } else {
                    // Recycled rows may still be red, so untripped rows are reset to the theme
                    // background.
                    view.setBackgroundColor(((GalnoNoApplication) activity.getApplicationContext()).getIhMain().mCurTheme.getBackgroundColor());
                }

                return view;
            }
        };
        deviceListView.setAdapter(adapter);

        int dpInPx = (int) IHUtils.dpToPixels(10, getContext());
        setView(deviceListView, dpInPx, 0, dpInPx, 0) ;

        super.onCreate(savedInstanceState);

        // Dismissal is the only point where the observers are removed again.
        setOnDismissListener(this);

        for (IHDevice d : devices) {
            if (d instanceof ASecuritySensor) {
                d.addObserver(this);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        for (IHDevice d : devices) {
            d.deleteObserver(this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // A new empty Message is enough because the handler ignores its contents; it only queues a
        // refresh on the handler's thread.
        Message m=new Message();
        mUpdateHandler.sendMessage(m);
    }

    private static class DlgUpdateHandler extends Handler {

        /**
         * Weak, so a queued message does not keep a dismissed dialog alive; messages that arrive
         * after the dialog is collected are dropped.
         */
        private final WeakReference<CompositeSecurityDialog> mDlg;

        DlgUpdateHandler(CompositeSecurityDialog dlg) {
            mDlg = new WeakReference<>(dlg);
        }

        @Override
        public void handleMessage(Message msg) {
            CompositeSecurityDialog dlg = mDlg.get();
            if (dlg != null) {
                dlg.handleMessage(msg);
            }
        }
    }

}

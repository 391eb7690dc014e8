/*
 * Cancelable dialog that shows a counter device's current, today and total readings with their
 * units and keeps them up to date while open. onCreate inflates the layout, runs the base
 * onCreate, looks up the three TextViews, fills them, and only then registers as the device's
 * Observer. Each notification posts a Message to a weakly held Handler that re-runs updateValues,
 * and dismissing removes the observer.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.Unit;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class CounterDialog extends PopupDialog implements DialogInterface.OnDismissListener, Observer {

    private static final String TAG = "IH_CounterDialog" ;

    private TextView tvCurrent;
    private TextView tvDaily;
    private TextView tvTotal;
    private DevCounter device = null;
    private DlgUpdateHandler mUpdateHandler = null;

    public CounterDialog(IHDevActivity activity, DevCounter dev) {
        super(activity);
        device = dev;
        mUpdateHandler = new DlgUpdateHandler(this);
    }

    /**
     * Each reading shows "N/A" when null; the three TextViews must already be looked up, which
     * holds from onCreate onward.
     */
    private void updateValues() {

        if (device.getCurrent() != null) {
            // The current value is truncated to an int, so 12.9 shows as 12 followed by the unit
            // value.
            tvCurrent.setText(String.valueOf(device.getCurrent().intValue()) + " " + device.getUnit(Unit.DATA_TYPE_CONSO_CURRENT).getValue());
        } else {
            tvCurrent.setText("N/A");
        }
        if (device.getToday() != null) {
            // Today's value is truncated and zero-padded to six digits, so 42.7 shows as 000042; a
            // million or more prints in full.
            tvDaily.setText(String.format("%06d", Integer.valueOf(device.getToday().intValue())) + " " + device.getUnit(Unit.DATA_TYPE_CONSO_TODAY).getValue());
        } else {
            tvDaily.setText("N/A");
        }
        if (device.getTotal() != null) {
            // The total is concatenated as-is, with no truncation or padding.
            tvTotal.setText(device.getTotal() + " " + device.getUnit(Unit.DATA_TYPE_CONSO_TOTAL).getValue());
        } else {
            tvTotal.setText("N/A");
        }
    }

    protected void handleMessage(Message inputMsg)
    {
        IHUtils.logWarn(TAG, "Device Triggered Updating values");
        updateValues();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setIcon(device.getDefaultDeviceIcon());
        setCancelable(true);
        setTitle(device.getName());

        setButton(BUTTON_NEGATIVE, activity.getResources().getString(R.StringIds.menu_close),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                    }
                });

        // The listener covers every way the dialog closes, including back-press since it is
        // cancelable, so the observer is always removed.
        setOnDismissListener(this);

        // Load the layout.
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
        ScrollView vw = (ScrollView) inflater.inflate(R.LayoutIds.dialog_counter, null);

        int dpInPx = (int) IHUtils.dpToPixels(10, getContext());
        setView(vw, dpInPx, 0, dpInPx, 0) ;

        // The TextViews are looked up only after the base onCreate.
        super.onCreate(savedInstanceState);

        // And now show the device values.
        tvCurrent = (TextView) vw.findViewById(R.ViewIds.current);
        tvDaily = (TextView) vw.findViewById(R.ViewIds.daily);
        tvTotal = (TextView) vw.findViewById(R.ViewIds.total);

        // The first fill runs before the observer is added, so no notification can arrive while
        // the TextViews are still unset.
        updateValues();

        // Add self as listener
        device.addObserver(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        device.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        Message m=new Message();
        // Posting to the handler runs updateValues on the thread that built the dialog rather than
        // on the thread that notified.
        mUpdateHandler.sendMessage(m);
    }

    private static class DlgUpdateHandler extends Handler {

        /**
         * Held weakly so pending messages do not keep a closed dialog in memory; messages that
         * arrive after it is collected are dropped.
         */
        private final WeakReference<CounterDialog> mDlg;

        DlgUpdateHandler(CounterDialog dlg) {
            mDlg = new WeakReference<>(dlg);
        }

        @Override
        public void handleMessage(Message msg) {
            CounterDialog dlg = mDlg.get();
            if (dlg != null) {
                dlg.handleMessage(msg);
            }
        }
    }
}

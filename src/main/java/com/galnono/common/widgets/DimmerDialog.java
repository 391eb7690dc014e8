/*
 * Dimmer popup: onCreate builds a percent label over a SeekBar whose positions are multiples of
 * the device's step, then registers the dialog as the device's Observer. Releasing the slider
 * sends the level through setDimValueFromUI and shows a toast. Device notifications become Handler
 * messages, so updateValues runs on the handler's thread; dismissal unregisters the observer, and
 * the weakly held dialog lets queued messages be dropped once it is gone.
 */
package com.galnono.common.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.DevDimmer;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Sets the level of a dimmer with a slider, in the device's steps, and follows the level the box
 * reports while open.
 */
public class DimmerDialog extends PopupDialog implements DialogInterface.OnDismissListener, Observer {

    private static final String TAG = "IH_DimmerDialog";

    private final DevDimmer device;
    private final DlgUpdateHandler mUpdateHandler;
    private SeekBar dimBar;
    private TextView levelText;

    public DimmerDialog(IHDevActivity activity, DevDimmer device) {
        super(activity);
        this.device = device;
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // refreshes run on the thread that created the dialog.
        mUpdateHandler = new DlgUpdateHandler(this);
    }

    /** A null level shows as 0. */
    private void updateValues() {
        // Example: level 45 with step 5 gives progress 9; with step 10 the division gives 4.5,
        // cast to 4, so the label reads 45% while the bar sits at 40.
        int level = device.getDimValue() != null ? device.getDimValue() : 0;
        dimBar.setProgress((int) (level / device.getStepValue()));
        levelText.setText(level + "%");
    }

    protected void handleMessage(Message msg) {
        IHUtils.logDebug(TAG, "Device Triggered Updating values");
        updateValues();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIcon(device.getDefaultDeviceIcon());
        setTitle(device.getName());
        setCancelable(true);
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.menu_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        setOnDismissListener(this);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        levelText = new TextView(getContext());
        levelText.setGravity(Gravity.CENTER_HORIZONTAL);
        dimBar = new SeekBar(getContext());
        // Max is 100 / step: step 5 gives 20 positions, step 10 gives 10; progress p stands for
        // level p × step.
        dimBar.setMax((int) (100.0 / device.getStepValue()));
        layout.addView(levelText);
        layout.addView(dimBar);
        int padding = (int) IHUtils.dpToPixels(10, getContext());
        setView(layout, padding, padding, padding, padding);

        super.onCreate(savedInstanceState);

        // Bar and label are filled from the device before the listener is attached.
        updateValues();
        dimBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the label here; when updateValues moves the bar it has
                // already set the label to the device level.
                if (fromUser) {
                    levelText.setText((int) (progress * device.getStepValue()) + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The level is sent once, on release, not for each step of the drag: progress 9
                // with step 5 sends 45.
                int level = (int) (seekBar.getProgress() * device.getStepValue());
                device.setDimValueFromUI(level);
                Toast.makeText(getContext(), getContext().getString(R.string.toast_dimmer, device.getName(), level), Toast.LENGTH_SHORT).show();
            }
        });

        // Registered last, once dimBar and levelText exist, since each notification ends in
        // updateValues using them.
        device.addObserver(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregistering stops the device from holding and notifying the closed dialog.
        device.deleteObserver(this);
    }

    /** Device notifications may come from any thread: the refresh is posted to the handler. */
    @Override
    public void update(Observable observable, Object data) {
        // The message carries nothing; handleMessage ignores its content and just refreshes.
        mUpdateHandler.sendMessage(new Message());
    }

    /** Holds the dialog weakly, so queued messages don't keep it alive. */
    private static class DlgUpdateHandler extends Handler {
        private final WeakReference<DimmerDialog> mDlg;

        DlgUpdateHandler(DimmerDialog dlg) {
            mDlg = new WeakReference<DimmerDialog>(dlg);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the dialog has been collected; the message is then dropped.
            DimmerDialog dlg = mDlg.get();
            if (dlg != null) {
                dlg.handleMessage(msg);
            }
        }
    }
}

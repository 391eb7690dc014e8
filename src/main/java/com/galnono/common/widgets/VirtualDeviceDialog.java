/*
 * Builds an interactive panel for a virtual device and keeps it in step with the device while it
 * is open. onCreate walks the device's elements in order and lays them out in horizontal rows,
 * starting a new row whenever an element's line number changes. Buttons send custom actions,
 * dimmers appear as seek bars that send their value on release, and labels show text. Each element
 * gets an entry in viewIds at the same index, so updateValues can walk the elements again and find
 * each seek bar or label by id. Device notifications reach updateValues through a Handler, and
 * onDismiss stops observing the device.
 */
package com.galnono.common.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.CustomAction;
import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.devices.DevVirtual.VirtualElement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class VirtualDeviceDialog extends PopupDialog implements DialogInterface.OnDismissListener, Observer {
    private static final String TAG = "IH_VirtualDeviceDialog";
    private DevVirtual devVirtual = null;
    /**
     * Holds one id per element, in the same order as getElements; updateValues relies on both
     * loops seeing the same elements in the same order.
     */
    private ArrayList<Integer> viewIds = new ArrayList<Integer>();
    private ScrollView scroller = null;
    /**
     * Line number of the previous element during layout. It starts at -1, so the first element
     * (unless its line is -1) triggers a row break that attaches the initially created, still
     * empty row.
     */
    int tmp_line = -1;
    /**
     * Created in the constructor with the no-argument Handler constructor, so it is bound to the
     * looper of the thread that constructed the dialog.
     */
    private DlgUpdateHandler mUpdateHandler;

    public VirtualDeviceDialog(IHDevActivity activity, DevVirtual dv) {
        super(activity);
        devVirtual = dv;
        mUpdateHandler = new DlgUpdateHandler(this);
    }

    /**
     * Walks the elements with an index into viewIds that runs in parallel. Type 2 sets the seek
     * bar's progress from the parsed value, and type 3 sets the label text. Other types change
     * nothing but still advance the index, so later ids stay aligned; for elements [button,
     * dimmer], the dimmer uses viewIds.get(1).
     */
    private void updateValues() {

        int viewIdx = 0;
        for (VirtualElement element : devVirtual.getElements()) {
            if (element.getType() == 2) {
                // Dimmer
                View v = scroller.findViewById(viewIds.get(viewIdx));
                // findViewById gives null when no view in the scroller has that id, and the
                // element is then skipped.
                if (v != null) {
                    int valToUse;
                    try {
                        // A value that is not an integer, such as "50.5" or null, throws; the
                        // error is logged and the bar keeps its old position.
                        valToUse = Integer.parseInt(element.getValue());
                        ((SeekBar) v).setProgress(valToUse);
                    } catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Error parsing val", e);
                    }
                }
            } else if (element.getType() == 3) {
                // Label
                View v = scroller.findViewById(viewIds.get(viewIdx));
                if (v != null) {
                    ((TextView)v).setText(element.getValue());
                }
            }
            viewIdx++;
        }
    }

    /**
     * Reached only through DlgUpdateHandler, so it runs on the handler's thread and not on the
     * thread that notified the observer.
     */
    protected void handleMessage(Message msg) {
        IHUtils.logDebug(TAG,"Device Triggered Updating values");
        updateValues();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setCancelable(false);
        this.setTitle(devVirtual.getName());
        this.setIcon(ResourceIds.DrawableRes.wid_cube);

        scroller = new ScrollView(activity);
        scroller.setPadding(5, 5, 5, 5);

        LinearLayout linearScr = new LinearLayout(activity);
        linearScr.setOrientation(LinearLayout.VERTICAL);
        linearScr.setGravity(Gravity.CENTER);

        scroller.addView(linearScr);

        LinearLayout linear = new LinearLayout(activity);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setGravity(Gravity.CENTER);
        // SeekBar Id list (for retrieving them with findViewById);
        Random g = new Random();

        for (final VirtualElement element : devVirtual.getElements()) {
            // Create viewIds list (even for the elements that have no graphical component);
            int viewId = g.nextInt(99999) + 28;
            viewIds.add(viewId);

            if (element.getLine() != tmp_line) {
                linearScr.addView(linear);
                linear = new LinearLayout(activity);
                linear.setOrientation(LinearLayout.HORIZONTAL);
                linear.setGravity(Gravity.CENTER);
            }

            if (element.getType() == 1) {
                // button
                Button button = new Button(activity);
                button.setText(element.getCaption());

                // A click wraps the element's id and caption in a CustomAction, passes it to the
                // device and shows a toast with the caption.
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CustomAction customAction = new CustomAction(
                                element.getId(), element.getCaption());
                        devVirtual.setStatusFromUI(customAction);
                        Toast.makeText(activity.getApplicationContext(),
                                "Button : " + element.getCaption(),
                                Toast.LENGTH_LONG).show();
                    }
                });

                linear.addView(button);

            } else if (element.getType() == 2) {
                TextView tv = new TextView(activity);
                tv.setText(element.getCaption());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                linear.addView(tv);

                SeekBar seekBar = new SeekBar(activity);
                // Gives the bar the element's id so updateValues can find it later.
                seekBar.setId(viewId);
                seekBar.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
                linear.addView(seekBar);

                final TextView labelValue = new TextView(activity);
                labelValue.setText(element.getValue());
                linear.addView(labelValue);

                // Only the end of a drag reports anything. The value label and the device both get
                // the final progress, and intermediate changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {

                        labelValue.setText(String.valueOf((seek.getProgress())));
                        devVirtual.setDimValueFromUI(
                                element.getName(),
                                seek.getProgress());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int arg1,
                                                  boolean arg2) {
                    }


                });

            } else if (element.getType() == 3) {
                TextView tv = new TextView(activity);
                tv.setText(element.getCaption());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                tv.setPadding(0, 0, 10, 0);
                linear.addView(tv);

                TextView tv_value = new TextView(activity);
                // The value label gets the element's id; its text starts empty and is filled by
                // the updateValues call at the end of onCreate.
                tv_value.setId(viewId);
                tv_value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                linear.addView(tv_value);
            }

            // Remembered so the next element can decide whether to start a new row.
            tmp_line = element.getLine();
        }

        // Attaches the last row, which the loop itself never attaches.
        linearScr.addView(linear);

        // Close button
        setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(ResourceIds.StringIds.menu_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        int padding = (int)IHUtils.dpToPixels(10, getContext());

        setView(scroller, padding, 0, padding, 0);
        // Default;
        super.onCreate(savedInstanceState);

        // Update values having the parameters set.
        updateValues();
        // Set listener
        devVirtual.addObserver(this);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Remove listener to device
        devVirtual.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        Message msg = new Message();
        mUpdateHandler.sendMessage(msg);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the dialog alive;
     * once the dialog is collected, messages are dropped.
     */
    private static class DlgUpdateHandler extends Handler {
        private final WeakReference<VirtualDeviceDialog> mDlg;

        DlgUpdateHandler(VirtualDeviceDialog dlg) {
            mDlg = new WeakReference<VirtualDeviceDialog>(dlg);
        }

        @Override
        public void handleMessage(Message msg) {
            VirtualDeviceDialog dlg = mDlg.get();
            if (dlg != null) {
                dlg.handleMessage(msg);
            }
        }
    }
}

/*
 * Draws several tracker devices on one circular gauge, with one concentric arc per device over a
 * grey background ring, and cycles a text line through their values. When attached, the widget
 * parses the saved "devs" JSON list of unique ids and resolves each id to a device. It subscribes
 * to each found device, adds a gauge series for it, and records that series index per id in
 * serieIndexes. updateWidget then moves each series to the device's progress toward its goal.
 * configure lets the user pick devices in a dialog, writes the new id list back as "devs" and
 * reloads the dashboard, while a self-reposting handler runnable rotates the text every 3 seconds
 * until it is removed on detach or edit mode.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.galnono.common.R;
import com.galnono.common.IHUtils;
import com.galnono.common.common.DeviceChooserDialog;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.ADevFlexFitbitTracker;
import com.galnono.common.devices.DevTrackerCalories;
import com.galnono.common.devices.DevTrackerDistance;
import com.galnono.common.devices.DevTrackerFloors;
import com.galnono.common.devices.DevTrackerSteps;
import com.galnono.common.devices.DevTrackerWeight;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Composite tracker dash widget, with a circular gauge on top.
 */
public class WidgetCompositeTrackerDash extends IHDashCompositeWidget
        implements IWidgetConfigurable {

    private final static String TAG = "IH_WidgetCompositeTrackerDash";

    /**
     * Arc color per tracker device class, filled in the constructor. Series colors are looked up
     * by the device's runtime class, so the key must be the exact class and not a superclass.
     */
    private HashMap<Class, Integer> colors = null;

    // Layout resources
    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_compo_tracker_dash;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_compo_tracker_dash_desc;

    /** Map of index in gauge for each sensor */
    private HashMap<String, Integer> serieIndexes = new HashMap<>();

    /**
     * Looked up from the layout in onAttachedToWindow. updateWidget uses it for every tracker in
     * mDevices without a null check.
     */
    private DecoView gauge = null;

    /**
     * Sets the default name and fills the class-to-color map that onAttachedToWindow and demo mode
     * read when building series.
     */
    public WidgetCompositeTrackerDash(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Default label, replaced in onAttachedToWindow when a "name" param is saved.
        mName = "Composite Tracker";

        colors = new HashMap<>();
        colors.put(DevTrackerDistance.class, Color.argb(255, 64, 155, 207));
        colors.put(DevTrackerCalories.class, Color.argb(255, 253, 160, 69));
        colors.put(DevTrackerSteps.class, Color.argb(255, 178, 94, 255));
        colors.put(DevTrackerWeight.class, Color.argb(255, 22, 175, 125));
        colors.put(DevTrackerFloors.class, Color.argb(255, 222, 222, 0));
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so
     * txtUpdateRunnable runs on that thread.
     */
    final Handler txtUpdateHandler = new Handler();
    /**
     * Index of the next device whose value the text shows. It wraps to 0 once it passes the end of
     * mDevices, including after the list has shrunk.
     */
    private int devIdToShow = 0;
    /**
     * Each run shows one device's value and then reposts itself, so once started it repeats until
     * removeCallbacks. With three devices the text shows devices 0, 1, 2, 0, ... changing every 3
     * seconds.
     */
    Runnable txtUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // In edit mode the text is left alone, but the runnable still reposts below.
            if (!isInEditMode()) {
                // Refresh which text is shown
                TextView tv = (TextView) findViewById(R.ViewIds.tracker_value);
                if ((mDevices != null) && (mDevices.size() > 0) && (tv != null)) {
                    // The wrap check runs before the read, so an index left past the end after
                    // devices were removed restarts at 0 instead of going out of bounds.
                    if (devIdToShow > mDevices.size() - 1) {
                        devIdToShow = 0;
                    }

                    // The cast assumes each entry of mDevices is an ADevFlexFitbitTracker.
                    ADevFlexFitbitTracker dev = (ADevFlexFitbitTracker) mDevices.get(devIdToShow);
                    dev.getValueOfUnit(dev.getUnit(dev.trackerUnit));

                    // Value in the tracker's current unit, followed by the sensor's unit label.
                    tv.setText(dev.getValueOfUnit(dev.getUnit(dev.trackerUnit)) + " " + dev.getSensorUnit());

                    // The increment may point past the end; the next run wraps it back to 0.
                    devIdToShow++;
                }
            }

            // Changes every 3 seconds
            txtUpdateHandler.postDelayed(this, 3000);
        }
    };

    /**
     * The runnable reposts only while it runs, so removing the pending callback stops the
     * rotation.
     */
    private void disableTxtUpdate() {
        if (txtUpdateHandler != null) {
            txtUpdateHandler.removeCallbacks(txtUpdateRunnable);
        }
    }
    /**
     * Removing first leaves a single pending run, so repeated calls never start parallel cycles
     * that would advance the text faster.
     */
    private void enableTxtUpdate() {
        if (txtUpdateHandler != null) {
            txtUpdateHandler.removeCallbacks(txtUpdateRunnable);
            txtUpdateHandler.postDelayed(txtUpdateRunnable, 3000);
        }
    }

    /** Configure the gauge widget. */
    @Override
    public void configure() {
        // Ids of the devices shown now, handed to the dialog along with the tracker class.
        ArrayList<String> curList = new ArrayList<>();
        for (IHDevice d : mDevices) {
            curList.add(d.getUniqueId());
        }
        final DeviceChooserDialog dlg = new DeviceChooserDialog(activity, ADevFlexFitbitTracker.class, curList);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DeviceChooserDialog dcd = (DeviceChooserDialog) dialogInterface;
                // Only a confirmed dialog with a non-null selection changes anything. Cancelling
                // keeps the current devices and their subscriptions.
                if ((dcd.isConfirmed()) && (dcd.getSelectedIds() != null)) {
                    // Save changes to device list
                    IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();

                    // Unsubscribe devices
                    for (IHDevice d : mDevices) {
                        // Every current device is released (focus count lowered, observer removed)
                        // before the list is cleared, because clearing would lose the references
                        // needed to undo this.
                        d.getConnector().decreaseFocusCount();
                        d.deleteObserver(WidgetCompositeTrackerDash.this);
                    }

                    // Reload selected ones
                    mDevices.clear();
                    // Ids that no longer resolve to a device are skipped, so mDevices can be
                    // shorter than the selection, which is still saved in full below.
                    for (String compuId : dcd.getSelectedIds()) {
                        IHDevice d = ihm.findDeviceFromUniqueID(compuId);
                        if (d != null) {
                            mDevices.add(d);
                        }
                    }

                    // Save changes to dashboard
                    ObjectMapper mapper = IHUtils.createMapper();
                    try {
                        // Stored as a JSON array string under "devs", the same form
                        // onAttachedToWindow parses back into a List of Strings.
                        setDashWidgetParam("devs", mapper.writeValueAsString(dcd.getSelectedIds()));
                    } catch (Exception e1) {
                        // If writing fails, the old "devs" value stays in place but the dashboard
                        // is still saved and reloaded.
                        IHUtils.logWarnWithError(TAG, "Could not write composite list", e1);
                    }

                    // Gauge series are not rebuilt here. They come from the "devs" param when the
                    // widget is attached again.
                    saveAndReloadDashDefs();
                }
            }
        });
        dlg.show();
    }


    @Override
    public void enterEditMode(View.OnTouchListener touchListener) {
        // Text rotation stops on entering edit mode. Only enableTxtUpdate, called from
        // onAttachedToWindow, starts it again.
        disableTxtUpdate();

        super.enterEditMode(touchListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // setupWidget runs before the saved params are read.
        setupWidget();

        // Read saved list of sensors
        if (mParams != null) {
            if (mParams.get("devs") != null) {
                // Device id list
                ObjectMapper mapper = IHUtils.createMapper();
                List<String> ids = null;
                try {
                    // On a parse failure ids stays null, so the block below is skipped and
                    // mDevices is left unchanged.
                    ids = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>() { });

                } catch (Exception e1) {
                    IHUtils.logWarnWithError(TAG, "Could not read list of composite sw", e1);
                }

                // Init gauge
                gauge = (DecoView) findViewById(R.ViewIds.dynamicArcView);

                // Both the id list and the gauge view are needed. Otherwise no series are added
                // and the text rotation is not started.
                if ((ids != null) && (gauge != null)) {
                    mDevices.clear();
                    // Empty background for gauge
                    SeriesItem bgSerie = new SeriesItem.Builder(Color.argb(255, 218, 218, 218))
                            .setRange(0, 100, 100)
                            .setInitialVisibility(true)
                            .setLineWidth(15f * ids.size())
                            .build();
                    // The background ring is added first. Its line width is 15 per id, so it spans
                    // all the arcs, for example 45 for three ids.
                    gauge.addSeries(bgSerie);

                    // Inset of the first arc, centred on zero. Three ids give -15*2/2 = -15, so
                    // the insets are -15, 0 and 15. Two ids give -7.5 and 7.5.
                    float curSize = (-15f * (ids.size() - 1) / 2);

                    // Add all sensors series
                    for (String id : ids) {
                        // Each id is resolved through the application's IHMain. Ids with no
                        // matching device add no series.
                        IHDevice curSw = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain().findDeviceFromUniqueID(id);
                        if (curSw != null) {
                            // Add the device to the list of devices we listen to
                            IHUtils.logDebug(TAG, "Adding device to composite : " + curSw.getName());
                            mDevices.add(curSw);
                            // Paired with deleteObserver in onDetachedFromWindow and in configure.
                            curSw.addObserver(this);

                            // The arc starts empty and its color comes from colors by the device's
                            // runtime class.
                            SeriesItem series = new SeriesItem.Builder(colors.get(curSw.getClass()))
                                    .setRange(0f, 100f, 0)
                                    .setLineWidth(15f)
                                    .setInset(new PointF(curSize, curSize))
                                    .build();
                            // The index returned by addSeries is stored by unique id, and
                            // updateWidget later uses it to target this arc.
                            serieIndexes.put(id, gauge.addSeries(series));
                        }
                        // The inset advances even for an id with no device, so the remaining arcs
                        // keep their rings and a gap is left.
                        curSize += 15f;
                    }

                    // Text rotation starts only when a list was parsed and the gauge exists.
                    enableTxtUpdate();
                }
            }

            // Name
            if (mParams.get("name") != null) {
                mName = mParams.get("name");
            }
        }

        if (hasFocus) onWidFocusGet();

        // Warn if no device configured
        if ((!isDemoMode) && (mDevices.size() == 0)) {
            // In demo mode an empty list is expected and no warning is shown.
            IHUtils.logWarn(TAG, "No associated device");
            unavailableWidget(R.StringIds.msg_dash_comptracker_devices);
        }

        // Demo mode draws three fixed arcs at 15, 30 and 45 percent without any devices.
        if (isDemoMode()) {
            // Sample gauge to demo what it could do
            gauge = (DecoView) findViewById(R.ViewIds.dynamicArcView);

            // Empty background for gauge
            SeriesItem bgSerie = new SeriesItem.Builder(Color.argb(255, 218, 218, 218))
                    .setRange(0, 100, 100)
                    .setInitialVisibility(true)
                    .setLineWidth(15f * 3)
                    .build();
            gauge.addSeries(bgSerie);

            // Keys 1 to 3 of the five classes are used. HashMap key order decides which colors
            // appear.
            ArrayList<Class> values = new ArrayList<>(colors.keySet());
            // Same layout as three real devices: insets -15, 0 and 15.
            float curSize = -15f;

            for (int i = 1; i <= 3; i++) {
                // Progress of 15*i gives 15, 30 and 45 for i = 1, 2, 3.
                SeriesItem series = new SeriesItem.Builder(colors.get(values.get(i))).setRange(0, 100, 15 * i)
                        .setInitialVisibility(true)
                        .setLineWidth(15f)
                        .setInset(new PointF(curSize, curSize))
                        .build();
                gauge.addSeries(series);

                curSize += 15f;
            }
        }

        TextView tv = (TextView) findViewById(R.ViewIds.device_name);
        if (tv != null) {
            if ((!isDemoMode) && (mName != null)) {
                tv.setText(mName);
            } else {
                // A fixed label is shown in demo mode or when no name is set.
                tv.setText("Global Tracker");
            }
        }

        // Hide top text if instructed to hide
        if ((mParams != null) && ((mParams.get("showname") != null) && (mParams.get("showname").equals("false")))) {
            // The name view is hidden only when the "showname" param is exactly the string
            // "false".
            View vt = findViewById(R.ViewIds.device_name);
            if (vt != null) vt.setVisibility(View.GONE);
        }

        // Moves each arc to the devices' current progress right after the series exist.
        updateWidget();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if ((mDevices != null) && (mDevices.size() > 0)) {
            // Remove this widget as observer of the devices
            for (IHDevice ihd : mDevices) {
                if (ihd != null) {
                    // Removing the observer stops device updates from reaching a widget that is no
                    // longer attached.
                    ihd.deleteObserver(this);
                    IHUtils.logDebug(TAG, "Removing observer");
                }
            }
        }

        // Ends the text rotation so the runnable no longer reposts.
        disableTxtUpdate();
    }

    /** To be called whenever an event is sent to this widget to refresh it correctly. */
    @Override
    public void updateWidget() {
        if (! isInEditMode()) {
            for (IHDevice ihdev : mDevices) {
                // Entries that are not trackers are skipped and keep their arc where it was.
                if ((ihdev != null) && (ihdev instanceof ADevFlexFitbitTracker)) {
                    ADevFlexFitbitTracker dev = (ADevFlexFitbitTracker) ihdev;

                    // Progress towards the goal
                    float percentage = 0f;
                    // A missing value or goal leaves the percentage at 0, so the arc is moved to
                    // empty.
                    if ((dev.getValue() != null) && (dev.getGoalValue() != null)) {
                        // Special case for the weight
                        if (ihdev instanceof DevTrackerWeight) {
                            // Progress is measured from the start weight toward the goal. The signed
                            // ratio is positive whether the goal is a loss or a gain, and movement
                            // away from the goal counts as 0. For example, start 80, goal 70 and
                            // current 75 give (75-80)/(70-80) = 0.5.
                            float weightSpan = dev.getGoalValue().floatValue() - ((DevTrackerWeight) dev).getStartWeight().floatValue();
                            // When the start weight equals the goal, the span is zero and progress
                            // stays 0.
                            if (weightSpan != 0f) {
                                percentage = Math.max(0f, (dev.getValue().floatValue() - ((DevTrackerWeight) dev).getStartWeight().floatValue()) / weightSpan);
                            }
                        } else if (dev.getGoalValue().floatValue() != 0f) {
                            // Plain ratio to the goal, which a goal of zero leaves at 0. For example,
                            // 7500 of 10000 steps gives 0.75, shown as 75. Values above the goal
                            // give more than 100.
                            percentage = (dev.getValue().floatValue() / dev.getGoalValue().floatValue());
                        }
                    }

                    // Move the device's series to the new position
                    gauge.addEvent(new DecoEvent.Builder(percentage * 100)
                            .setIndex(serieIndexes.get(dev.getUniqueId()))
                            .build());
                }
            }
        }
    }

}

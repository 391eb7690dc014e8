/*
 * Shows a popup with a plant sensor device's current temperature, moisture and light readings and
 * its care advice, and keeps them current while open. onCreate inflates the layout, caches the
 * text views, fills them once through updateValues and then registers the dialog as an observer of
 * the device. Each device notification posts an empty message to a handler created with the
 * dialog, so the refresh runs on that handler's looper rather than on the notifying thread.
 * Dismissal removes the observer, which ends the refreshes.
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

import com.galnono.common.ResourceIds;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.Unit;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class PlantDialog extends PopupDialog implements DialogInterface.OnDismissListener, Observer {
    private static final String TAG = "IH_PlantDialog";

    /**
     * The plant device whose values are displayed and observed; set once by the constructor.
     */
    private DevPlant device = null;
    /**
     * Built in the constructor with the no-argument Handler constructor, so its messages are
     * handled on the looper of the thread that constructs the dialog.
     */
    private DlgUpdateHandler mUpdateHandler;
    private TextView tvCurTemp, tvCurMoist, tvCurLight,
            tvAdviceWater, tvAdviceMist, tvAdviceFertilizer, tvAdviceTemp, tvAdviceLight, tvAdviceCalibration;

    public PlantDialog(IHDevActivity activity, DevPlant plant) {
        super(activity);

        device = plant;

        mUpdateHandler = new DlgUpdateHandler(this);
    }

    /**
     * Fills one advice line, and a null advice leaves the view untouched. A pending advice gets
     * the urgent icon and orange text, and any other advice gets the normal icon. The advice text
     * is written in both cases.
     */
    private void setAdvice(DevPlant.PlantAdvice advice, TextView textView, int iconResIdUrgent, int iconResId) {

        if (advice != null) {
            if (advice.isPending()) {
                textView.setCompoundDrawablesWithIntrinsicBounds(iconResIdUrgent, 0, 0, 0);
                textView.setTextColor(activity.getResources().getColor(ResourceIds.ColorIds.orange));
            }
            else
                textView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);

            textView.setText(advice.getAdvice());
        }

    }

    /**
     * Rewrites the three readings and the six advice lines from the device's current values,
     * showing "N/A" for any missing reading. It needs the text views cached by onCreate.
     */
    private void updateValues() {

        // Temperature is shown with one decimal in the default locale, with the unit appended
        // without a space. For example, 21.46 becomes "21.5" followed by the unit text.
        if(device.getTempValue() != null)
            tvCurTemp.setText(String.format("%.1f", device.getTempValue()) + device.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
        else
            tvCurTemp.setText("N/A");

        // Moisture is truncated to an integer, so 45.9 shows as "45", followed by a space and the
        // unit.
        if(device.getHygroValue() != null)
            tvCurMoist.setText(String.valueOf(device.getHygroValue().intValue()) + " " + device.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue());
        else
            tvCurMoist.setText("N/A");

        // Light keeps one decimal like temperature but, unlike it, puts a space before the unit.
        if(device.getLminosityValue() != null)
            tvCurLight.setText(String.format("%.1f", device.getLminosityValue()) + " " + device.getUnit(Unit.DATA_TYPE_LUMINOSITY).getValue());
        else
            tvCurLight.setText("N/A");

        setAdvice(device.getCalibrateAdvice(), tvAdviceCalibration, DrawableRes.ic_refresh_warning, DrawableRes.ic_refresh);
        setAdvice(device.getWaterAdvice(), tvAdviceWater, DrawableRes.ic_hum_warning, DrawableRes.ic_hum);
        setAdvice(device.getFertilizerAdvice(), tvAdviceFertilizer, DrawableRes.ic_fertilizer_warning, DrawableRes.ic_fertilizer);
        setAdvice(device.getMistAdvice(), tvAdviceMist, DrawableRes.ic_spray_warning, DrawableRes.ic_spray);
        setAdvice(device.getTempAdvice(), tvAdviceTemp, DrawableRes.ic_temp_warning, DrawableRes.ic_temp);
        setAdvice(device.getLuminosityAdvice(), tvAdviceLight, DrawableRes.ic_lum_warning, DrawableRes.ic_lum);

    }

    /**
     * Called by the handler for each posted message; the message content is ignored and all values
     * are redrawn.
     */
    protected void handleMessage(Message message) {
        IHUtils.logWarn(TAG, "Device Triggered Updating values");
        updateValues();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setIcon(DrawableRes.wid_plant);
        setCancelable(true);
        setTitle(device.getName());

        setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(ResourceIds.StringIds.menu_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        setOnDismissListener(this);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent into a ScrollView root, which is kept in SV so the child views
        // can be looked up from it after the dialog is created.
        ScrollView SV = (ScrollView) inflater.inflate(ResourceIds.LayoutIds.dialog_plant, null);
        // 10 dp is converted to pixels for this screen's density and used as the left and right
        // spacing around the content.
        int margins = (int) IHUtils.dpToPixels(10, getContext());
        setView(SV, margins, 0, margins, 0);

        super.onCreate(savedInstanceState);

        tvCurTemp = (TextView) SV.findViewById(ViewIds.curTemp);
        tvCurMoist = (TextView) SV.findViewById(ViewIds.curMoist);
        tvCurLight = (TextView) SV.findViewById(ViewIds.curLight);
        tvAdviceWater = (TextView) SV.findViewById(ViewIds.waterAdvice);
        tvAdviceMist = (TextView) SV.findViewById(ViewIds.mistAdvice);
        tvAdviceFertilizer = (TextView) SV.findViewById(ViewIds.fertilizerAdvice);
        tvAdviceTemp = (TextView) SV.findViewById(ViewIds.tempAdvice);
        tvAdviceLight = (TextView) SV.findViewById(ViewIds.lightAdvice);
        tvAdviceCalibration = (TextView) SV.findViewById(ViewIds.calibrationAdvice);

        // The first fill runs only after every view is cached, and the observer is added only
        // after that, so no update message can reach updateValues before its fields are set.
        updateValues();

        device.addObserver(this);
    }

    /**
     * Registered as the dismiss listener in onCreate; it detaches from the device so that later
     * changes stop posting refreshes.
     */
    public void onDismiss(DialogInterface dialogue) {
        device.deleteObserver(this);
    }

    /**
     * Called by the device's Observable, possibly off the UI thread. It only posts an empty
     * message, so all view work happens in handleMessage on the handler's thread.
     */
    @Override
    public void update(Observable o, Object data) {
        Message m = new Message();
        mUpdateHandler.sendMessage(m);
    }

    // Static handler holding only a weak reference, so the dialog is not leaked
    private static class DlgUpdateHandler extends Handler {

        private final WeakReference<PlantDialog> mDlg;

        DlgUpdateHandler(PlantDialog m) {
            mDlg = new WeakReference<PlantDialog>(m);
        }

        @Override
        public void handleMessage(Message msg) {
            PlantDialog s = mDlg.get();
            // A message that arrives after the dialog has been collected is dropped.
            if (s != null) {
                s.handleMessage(msg);
            }
        }
    }
}

/*
 * Modal dialog for editing an alarm dashboard widget's settings, which are kept as strings in
 * def.params: hour, minute, seven day toggles and a volume. onCreate fills the time picker,
 * toggles and volume field from any saved params. The OK button writes them back, storing the days
 * as a JSON map from toggle id to boolean, sets the widget's resetAt from its getTime, then
 * persists the dashboards and notifies the activity. Cancel only dismisses.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.galnono.common.IHUtils;
import com.galnono.common.InputFilterMinMax;
import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.dashboards.DashWidgetDef;

import java.util.HashMap;

public class AlarmPageDialog extends PopupDialog {

    private DashWidgetDef def = null;
    private WidgetGenAlarmDash widget = null;

    /**
     * def may be null; loading is then skipped, and OK saves nothing but still persists and
     * notifies.
     */
    public AlarmPageDialog(DashboardActivity act, DashWidgetDef def, WidgetGenAlarmDash widget) {
        super(act);
        this.def = def;
        this.widget = widget;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The dialog is not cancelable, so back-press does not close it; it closes through its
        // buttons.
        setCancelable(false);
        setTitle(R.StringIds.menu_alarm);
        setIcon(R.DrawableRes.ic_timer_black_48dp);

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
        ScrollView editAlarmPage = (ScrollView) inflater.inflate(R.LayoutIds.dialog_alarmpage, null) ;

        final TimePicker timePicker = (TimePicker) editAlarmPage.findViewById(R.ViewIds.timePicker);
        // The picker follows the device's 12/24-hour setting, but the hour it reads and writes is
        // always the 0–23 value.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        if (def != null && def.params != null && def.params.get("alarm-hour") != null && !def.params.get("alarm-hour").equals("")) {
            // setHour and setMinute exist only from API 23, so older releases use setCurrentHour
            // and setCurrentMinute.
            if (Build.VERSION.SDK_INT < 23 ) {
                // Only null and empty values are screened out; a non-numeric saved value makes
                // Integer.valueOf throw NumberFormatException.
                timePicker.setCurrentHour(Integer.valueOf(def.params.get("alarm-hour")));
            } else {
                timePicker.setHour(Integer.valueOf(def.params.get("alarm-hour")));
            }
        }
        if (def != null && def.params != null && def.params.get("alarm-minute") != null && !def.params.get("alarm-minute").equals("")) {
            if (Build.VERSION.SDK_INT < 23 ) {
                timePicker.setCurrentMinute(Integer.valueOf(def.params.get("alarm-minute")));
            } else {
                timePicker.setMinute(Integer.valueOf(def.params.get("alarm-minute")));
            }
        }

        final ToggleButton tL = (ToggleButton) editAlarmPage.findViewById(R.ViewIds.tL);
        final ToggleButton tM = (ToggleButton) editAlarmPage.findViewById(R.ViewIds.tM);
        final ToggleButton tMi = (ToggleButton) editAlarmPage.findViewById(R.ViewIds.tMi);
        final ToggleButton tJ = (ToggleButton) editAlarmPage.findViewById(R.ViewIds.tJ);
        final ToggleButton tV = (ToggleButton) editAlarmPage.findViewById(R.ViewIds.tV);
        final ToggleButton tS = (ToggleButton) editAlarmPage.findViewById(R.ViewIds.tS);
        final ToggleButton tD = (ToggleButton) editAlarmPage.findViewById(R.ViewIds.tD);
        if (def != null && def.params != null && def.params.get("alarm-days") != null && !def.params.get("alarm-days").equals("")) {
            Gson gson = new Gson();
            try {
                // Gson is given the raw HashMap class, so JSON true/false values come back as
                // Boolean; any parse or unboxing error is swallowed and the toggles keep their
                // layout state.
                HashMap<String, Boolean> daysMap = gson.fromJson(def.params.get("alarm-days"), HashMap.class);
                // A toggle is set only when it exists in the layout and its key is in the saved
                // map; a missing key leaves it as laid out.
                if (tL != null && daysMap.containsKey("tL")) {
                    tL.setChecked(daysMap.get("tL"));
                }
                if (tM != null && daysMap.containsKey("tM")) {
                    tM.setChecked(daysMap.get("tM"));
                }
                if (tMi != null && daysMap.containsKey("tMi")) {
                    tMi.setChecked(daysMap.get("tMi"));
                }
                if (tJ != null && daysMap.containsKey("tJ")) {
                    tJ.setChecked(daysMap.get("tJ"));
                }
                if (tV != null && daysMap.containsKey("tV")) {
                    tV.setChecked(daysMap.get("tV"));
                }
                if (tS != null && daysMap.containsKey("tS")) {
                    tS.setChecked(daysMap.get("tS"));
                }
                if (tD != null && daysMap.containsKey("tD")) {
                    tD.setChecked(daysMap.get("tD"));
                }
            } catch (Exception ignored) { }
        }

        final EditText volume = (EditText) editAlarmPage.findViewById(R.ViewIds.volume);

        if (volume != null) {
            // TextView.setText also runs input filters, so this filter applies to the default and
            // saved values set below as well as to typing.
            volume.setFilters(new InputFilter[]{ new InputFilterMinMax(0, 100) });
        }

        // An empty field in a new alarm is given 100, so saving without edits stores "100".
        if (volume != null && volume.getText().toString().equals("")) {
            volume.setText("100");
        }

        if (def != null && def.params != null && def.params.get("alarm-volume") != null && !def.params.get("alarm-volume").equals("")) {
            String saveVolume = def.params.get("alarm-volume");
            if (saveVolume != null) {
                // A saved volume replaces the default set above.
                volume.setText(saveVolume);
            }
        }

        setButton(BUTTON_POSITIVE, activity.getResources().getString(android.R.string.ok),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (def != null) {
                            Integer hour, minute;
                            if (Build.VERSION.SDK_INT < 23 ) {
                                hour = timePicker.getCurrentHour();
                                minute = timePicker.getCurrentMinute();
                            } else {
                                hour = timePicker.getHour();
                                minute = timePicker.getMinute();
                            }

                            // Stored as plain decimal strings, the same form the load code parses;
                            // for example 7:05 is saved as "7" and "5".
                            def.params.put("alarm-hour", hour.toString());
                            def.params.put("alarm-minute", minute.toString());

                            Gson gson = new Gson();
                            // Each toggle present in the layout gets a key; for example, with only
                            // tL and tD checked, the JSON holds tL and tD as true and the other
                            // five as false.
                            HashMap<String, Boolean> daysMap = new HashMap<>();
                            if (tL != null) {
                                daysMap.put("tL", tL.isChecked());
                            }
                            if (tM != null) {
                                daysMap.put("tM", tM.isChecked());
                            }
                            if (tMi != null) {
                                daysMap.put("tMi", tMi.isChecked());
                            }
                            if (tJ != null) {
                                daysMap.put("tJ", tJ.isChecked());
                            }
                            if (tV != null) {
                                daysMap.put("tV", tV.isChecked());
                            }
                            if (tS != null) {
                                daysMap.put("tS", tS.isChecked());
                            }
                            if (tD != null) {
                                daysMap.put("tD", tD.isChecked());
                            }
                            String jDays = gson.toJson(daysMap);
                            def.params.put("alarm-days", jDays);

                            // Saved as typed, so an empty field stores "", which loading skips,
                            // leaving the field at its default of 100.
                            def.params.put("alarm-volume", volume.getText().toString());

                            // resetAt is set only when def is non-null, that is, only when
                            // settings were actually saved.
                            widget.resetAt = widget.getTime();
                        }
                        ((DashboardActivity) activity).persistDashboards();
                        activity.notifyDataChanged();
                    }
                });

        setButton(BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                    }
                });

        int dpInPx = (int) IHUtils.dpToPixels(10, getContext());
        setView(editAlarmPage, dpInPx, 0, dpInPx, 0) ;

        // The buttons and content view are all set before the base onCreate runs.
        super.onCreate(savedInstanceState);
    }

}

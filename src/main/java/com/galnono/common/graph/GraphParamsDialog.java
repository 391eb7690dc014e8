/*
 * Settings dialog for GraphActivity that picks a timeframe, an optional custom start and reference
 * date, and two display toggles kept in default SharedPreferences. onCreate sets the buttons and
 * layout, lets AlertDialog build itself, then looks up the views and seeds the spinner from
 * activity.timeframe and both pickers from activity.baseDate. The spinner callback shows the date
 * row only for the custom position, and onDateChanged keeps the start date from passing the
 * reference date. The update button writes its choices straight into the activity's fields and
 * calls loadGraph. The checkboxes, by contrast, save on every toggle, whichever button later
 * closes the dialog.
 */
package com.galnono.common.graph;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.galnono.common.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class GraphParamsDialog extends AlertDialog implements
        AdapterView.OnItemSelectedListener, DatePicker.OnDateChangedListener {

    /**
     * Assigned only in onCreate, so onDateChanged returns early while either picker is still null.
     */
    private DatePicker startDatePicker;
    private DatePicker refDatePicker;
    private Spinner timeframeSpinner;

    private GraphActivity activity;

    public GraphParamsDialog(GraphActivity activity) {
        super(activity);

        this.activity = activity;

    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIcon(R.drawable.ic_insert_chart_black_48dp);
        setCancelable(true);
        setTitle(R.string.menu_graphparams);

        // The buttons and view are set before super.onCreate and the views are looked up after it,
        // because AlertDialog installs its content during that call and findViewById finds nothing
        // before then.
        setButton(
                BUTTON_POSITIVE,
                getContext().getText(R.string.graph_update),
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // The spinner position itself becomes the timeframe code, so the order of
                        // the spinner entries must match the codes GraphActivity uses.
                        activity.timeframe = timeframeSpinner.getSelectedItemPosition();

                        // Timeframe 4 is the custom date range
                        if(activity.timeframe == 4) {
                            // DatePicker months are zero-based like GregorianCalendar's, so they
                            // pass through unchanged, and the time is set to local 00:00:00. For
                            // the other timeframes, selectedDay and today keep their previous
                            // values.
                            activity.selectedDay = new GregorianCalendar(startDatePicker.getYear(),
                                    startDatePicker.getMonth(), startDatePicker.getDayOfMonth(), 0, 0, 0);

                            activity.today = new GregorianCalendar(refDatePicker.getYear(),
                                    refDatePicker.getMonth(), refDatePicker.getDayOfMonth(), 0, 0, 0);
                        }

                        dismiss();
                        // Runs after the fields are written, so the load reads the new choices.
                        activity.loadGraph();
                    }
                });

        setButton(BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel),
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int which) {
                        dismiss();
                    }
                });

        LayoutInflater i = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = i.inflate(R.layout.graph_leftmenu, null);
        setView(layout);

        super.onCreate(savedInstanceState);

        GregorianCalendar cal = new GregorianCalendar();
        // Both pickers open on the activity's base date, so start equals reference until the user
        // changes one.
        cal.setTime(activity.baseDate);

        timeframeSpinner = (Spinner)findViewById(R.id.timeframe_spinner);
        timeframeSpinner.setOnItemSelectedListener(this);
        // The listener is attached before the selection so that the selection's callback can set
        // the custom date row's visibility.
        timeframeSpinner.setSelection(activity.timeframe);

        long now_ts = new Date().getTime();
        refDatePicker = (DatePicker)findViewById(R.id.refDatePicker);
        refDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
        // Stops the picker's child fields from taking focus.
        refDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        // Neither picker can go past the moment the dialog was created.
        refDatePicker.setMaxDate(now_ts);

        startDatePicker = (DatePicker)findViewById(R.id.startDatePicker);
        startDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
        startDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        startDatePicker.setMaxDate(now_ts);

        CheckBox showPreviousSerieBox = (CheckBox)findViewById(R.id.checkbox_perviousserie);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Defaults to true when the key is absent. The same key string is written in the listener
        // below, so both must change together.
        showPreviousSerieBox.setChecked(sharedPrefs.getBoolean("SHOW_GRAPH_PREVIOUSSERIE", true));

        showPreviousSerieBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

                SharedPreferences.Editor ed = sharedPrefs.edit();
                ed.putBoolean("SHOW_GRAPH_PREVIOUSSERIE", isChecked);
                ed.commit();
            }
        });

        CheckBox showZerosBox = (CheckBox)findViewById(R.id.checkbox_showzero);
        // Defaults to false, unlike the previous-series box.
        showZerosBox.setChecked(sharedPrefs.getBoolean("SHOW_GRAPH_ZERO", false));

        showZerosBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

                SharedPreferences.Editor ed = sharedPrefs.edit();
                ed.putBoolean("SHOW_GRAPH_ZERO", isChecked);
                // commit writes synchronously and its success result is not checked.
                ed.commit();
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Looked up on every callback, which works because the dialog content already exists once
        // the spinner fires.
        LinearLayout customdates = (LinearLayout)findViewById(R.id.customdates);

        // The date pickers are only shown for the custom timeframe
        if(position == 4) {

            show(customdates);
        } else {
            hide(customdates);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        LinearLayout customdates = (LinearLayout)findViewById(R.id.customdates);

        // With no selection the custom dates stay hidden, as for any non-custom position.
        hide(customdates);
    }

    // Keeps the start date from going past the reference date
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if(startDatePicker == null || refDatePicker == null)
            return;

        GregorianCalendar startCal = new GregorianCalendar(startDatePicker.getYear(),
                startDatePicker.getMonth(), startDatePicker.getDayOfMonth(), 0, 0, 0);
        Date startDate = startCal.getTime();

        GregorianCalendar refCal = new GregorianCalendar(refDatePicker.getYear(),
                refDatePicker.getMonth(), refDatePicker.getDayOfMonth(), 0, 0, 0);
        Date refDate = refCal.getTime();

        // Example: with the reference on 10 Mar, moving start to 12 Mar resets start to 10 Mar.
        // Moving the reference to 5 Mar while start is 8 Mar pulls start to 5 Mar. updateDate
        // fires this method again for the start picker, but start then equals the reference, so
        // nothing more changes.
        if(view == startDatePicker) {
            if(startDate.after(refDate))
                startDatePicker.updateDate(refDatePicker.getYear(), refDatePicker.getMonth(), refDatePicker.getDayOfMonth());
        } else if (view == this.refDatePicker) {
            if(refDate.before(startDate))
                startDatePicker.updateDate(refDatePicker.getYear(), refDatePicker.getMonth(), refDatePicker.getDayOfMonth());
        }
    }
}

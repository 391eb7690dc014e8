/*
 * Shows a digital time, with optional seconds, date and time-zone labels, refreshed each second,
 * and adds a "show seconds" toggle to the widget's configuration menu. On attach it sets a bundled
 * font, hides the date or zone label when its flag is "false", and reads "showsecs" and "tz" from
 * mParams before starting mTicker. The menu toggle changes the stored DashWidgetDef parameter and
 * asks DashboardActivity to persist and notify. The showSeconds field itself is set only at
 * attach. On each tick, onTimeChanged picks a 12- or 24-hour pattern from the device setting.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.AutoFitTextView;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconMultiChoiceItem;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetGenDigitalClockDash extends ADashWidgetClock {
    protected static final String TAG = "IH_WidgetGenDigitalClockDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_gen_digitalclock_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_gen_digitalclock_dash_desc;

    /**
     * The key is shared by the menu toggle and the attach code, and its value is compared against
     * the string "true".
     */
    private static final String PARAM_SHOWSECONDS = "showsecs";

    private AutoFitTextView timeText;
    private TextView dateText;
    private TextView tzText;
    /**
     * Stays false unless "showsecs" is present at attach with the value "true".
     */
    private boolean showSeconds = false;

    public WidgetGenDigitalClockDash(Context context) {
        this(context, null);
    }

    public WidgetGenDigitalClockDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // The toggle is appended after the items the parent class supplies.
        List<DialogItem> items = super.getConfigurationMenuItems();
        items.add(new IconMultiChoiceItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_timer_black_48dp;
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(ResourceIds.StringIds.menu_showseconds);
            }

            @Override
            public boolean isChecked(Context ctx, View v) {
                // Checked state comes from the stored widget definition, not the showSeconds
                // field, so the menu shows the last toggle even before the widget is attached
                // again. A missing definition, a missing key or any value other than "true" reads
                // as unchecked.
                DashboardActivity dact = (DashboardActivity) WidgetGenDigitalClockDash.this.activity;
                DashWidgetDef wdef = dact.findWidgetDefById(id);

                if (wdef == null) return false;
                String showSeconds = wdef.params.get(PARAM_SHOWSECONDS);
                if (showSeconds != null) {
                    if (showSeconds.equals("true"))
                        return true;
                    else
                        return false;
                }
                return false;
            }

            @Override
            public boolean onClick(IHDevActivity a, View v) {
                DashboardActivity dact = (DashboardActivity) WidgetGenDigitalClockDash.this.activity;
                DashWidgetDef wdef = dact.findWidgetDefById(id);

                if (wdef != null) {
                    // Stores the inverse of the current stored state: "true" becomes "false", and
                    // absent or anything else becomes "true".
                    wdef.params.put(PARAM_SHOWSECONDS, (isChecked(a, v)?"false":"true"));
                }
                dact.persistDashboards();
                dact.notifyDataChanged();

                return true; // close the menu
            }
        });
        return items;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // In a layout editor preview, the font, parameters and ticker are all skipped.
        if (this.isInEditMode()) {
            return;
        }

        // The asset font is applied only above SDK level 15; on lower levels timeText keeps its
        // layout typeface until onTimeChanged looks it up.
        if (Build.VERSION.SDK_INT>15) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Clockopia.ttf");
            timeText = (AutoFitTextView) findViewById(ResourceIds.ViewIds.timetext);
            timeText.setTypeface(font);
        }

        // hide the date text if requested
        if (mParams.get("showdate") != null) {
            String datedisplay = mParams.get("showdate");
            if (datedisplay.equals("false")) {
                dateText = (TextView) findViewById(ResourceIds.ViewIds.datetext);
                dateText.setVisibility(View.GONE);
            }
        }

        if (this.mParams.get(PARAM_SHOWSECONDS) != null) {
            // Any value other than "true" turns seconds off.
            this.showSeconds = this.mParams.get(PARAM_SHOWSECONDS).equals("true");
        }

        if (this.mParams != null) {
            this.timezone = this.mParams.get("tz");
        }

        this.tzText = (TextView) this.findViewById(ResourceIds.ViewIds.tztext);
        if (this.mParams != null) {
            if (this.mParams.get("showtz") != null) {
                String tzdisplay = this.mParams.get("showtz");
                if (tzdisplay.equals("false")) {
                    this.tzText = (TextView) this.findViewById(ResourceIds.ViewIds.tztext);
                    this.tzText.setVisibility(View.GONE);
                }
            }
        }
        else this.tzText.setVisibility(View.GONE);

        // Running the ticker directly fills the views at once and schedules the next tick.
        mTicker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // There is no attached flag here, so each attach starts the ticker and each detach with a
        // handler removes it.
        if (getHandler() != null) {
            getHandler().removeCallbacks(mTicker);
        }
    }

    /**
     * Update time.
     */
    @Override
    protected void onTimeChanged() {
        if (this.timezone != null && !this.timezone.equalsIgnoreCase("AUTO")) mTime = Calendar.getInstance(TimeZone.getTimeZone(this.timezone));
        else mTime = Calendar.getInstance();

        CharSequence cs;

        // With the 12-hour setting and seconds on, "h:mm:ss a" gives the hour without a leading
        // zero, minutes, seconds and the AM/PM marker. Without seconds the ":ss" part is dropped.
        if (android.text.format.DateFormat.is24HourFormat(getContext()))  {
            cs = android.text.format.DateFormat.format((showSeconds?"k:mm:ss":"k:mm"), mTime);
        } else {
            cs = android.text.format.DateFormat.format((showSeconds?"h:mm:ss a":"h:mm a"), mTime);
        }

        // The views are looked up again on each tick, and each is null-checked, so a layout
        // lacking one of them simply skips it.
        timeText = (AutoFitTextView) findViewById(ResourceIds.ViewIds.timetext);
        dateText = (TextView) findViewById(ResourceIds.ViewIds.datetext);
        tzText = (TextView) findViewById(ResourceIds.ViewIds.tztext);

        if (timeText != null) {
            timeText.setText(cs);
        }
        if (dateText != null) {
            // The date uses day of month, full month name in the default locale, and year.
            dateText.setText(mTime.get(Calendar.DAY_OF_MONTH) + " "
                    + mTime.getDisplayName(Calendar.MONTH, Calendar.LONG,
                    Locale.getDefault()) + " " + mTime.get(Calendar.YEAR));
        }
        if (tzText != null) {
            // Shows the resolved zone ID, which is the device zone when tz is null or "AUTO".
            tzText.setText(mTime.getTimeZone().getID());
        }
    }

    private final Runnable mTicker = new Runnable() {
        public void run() {
            onTimeChanged();
            long now = SystemClock.uptimeMillis();
            // Aligns the next run to a whole second of uptime: 12345 ms gives 13000.
            long next = now + (1000 - now % 1000);
            getHandler().postAtTime(mTicker, next);
        }
    };
}

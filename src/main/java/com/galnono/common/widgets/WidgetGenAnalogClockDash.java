/*
 * Shows an analog clock face with optional date and time-zone labels, refreshed once per second.
 * On the first attach it reads the "showdate", "showtz" and "tz" parameters from mParams. It hides
 * each label whose flag is the string "false", hands the zone to the IHAnalogClock child and
 * starts mTicker. mTicker calls onTimeChanged and reposts itself on the view's handler for the
 * next whole second of uptime, and a detach removes it. The timezone field set at attach is read
 * by onTimeChanged on every tick.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.ResourceIds;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetGenAnalogClockDash extends ADashWidgetClock {
    protected static final String TAG = "IH_WidgetGenAnalogClockDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_gen_analogclock_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_gen_analogclock_dash_desc;

    protected TextView dateText;
    protected TextView tzText;
    /**
     * Makes the parameter handling and the ticker start run only once. It is cleared only when a
     * detach finds a handler to remove the ticker from.
     */
    protected boolean mAttached = false;

    public WidgetGenAnalogClockDash(Context context) {
        this(context, null);
    }

    public WidgetGenAnalogClockDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!mAttached) {
            // hide the date text if requested
            if (this.mParams != null) {
                // A missing "showdate" or any value other than "false" leaves the date visible.
                if (this.mParams.get("showdate") != null) {
                    String datedisplay = this.mParams.get("showdate");
                    if (datedisplay.equals("false")) {
                        this.dateText = (TextView) this.findViewById(ResourceIds.ViewIds.datetext);
                        this.dateText.setVisibility(View.GONE);
                    }
                }
            }

            if (this.mParams != null) {
               IHAnalogClock iac = (IHAnalogClock)this.findViewById(ResourceIds.ViewIds.analogClock);
               // "tz" may be null here; onTimeChanged treats null and "AUTO" (any case) as the
               // device's default zone.
               iac.setTimeZone(this.mParams.get("tz"));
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

            // Running the ticker directly fills the labels at once and schedules the next tick.
            mTicker.run();
        } else {
            // If mAttached is still true, this attach only refreshes the labels and posts no
            // second ticker.
            onTimeChanged();
        }

        mAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            if (getHandler() != null) {
                getHandler().removeCallbacks(mTicker);
                mAttached = false;
            }
        }
    }

    /**
     * Update time.
     */
    @Override
    protected void onTimeChanged() {
        // A new Calendar is built on each tick, so a changed timezone field takes effect on the
        // next second.
        if (this.timezone != null && !this.timezone.equalsIgnoreCase("AUTO")) mTime = Calendar.getInstance(TimeZone.getTimeZone(this.timezone));
        else mTime = Calendar.getInstance();
        IHAnalogClock iac = (IHAnalogClock)this.findViewById(ResourceIds.ViewIds.analogClock);
        // The zone is handed to the clock face again on each tick, not only at attach.
        iac.setTimeZone(this.timezone);

        dateText = (TextView) this.findViewById(ResourceIds.ViewIds.datetext);
        if (dateText != null) {
            // The date is built as day of month, full month name in the default locale, and year,
            // separated by spaces.
            dateText.setText(mTime.get(Calendar.DAY_OF_MONTH) + " "
                    + mTime.getDisplayName(Calendar.MONTH, Calendar.LONG,
                    Locale.getDefault()) + " " + mTime.get(Calendar.YEAR));
        }

        tzText = (TextView) this.findViewById(ResourceIds.ViewIds.tztext);
        if (tzText != null) {
            // This shows the Calendar's zone ID, so the device zone appears for null or "AUTO". An
            // ID that TimeZone cannot parse yields GMT.
            tzText.setText(mTime.getTimeZone().getID());
        }
    }

    protected final Runnable mTicker = new Runnable() {
        public void run() {
            onTimeChanged();
            long now = SystemClock.uptimeMillis();
            // Rounds up to the next whole second of uptime: 12345 ms gives 12345 + (1000 - 345) =
            // 13000, and exactly 13000 gives 14000.
            long next = now + (1000 - now % 1000);
            getHandler().postAtTime(mTicker, next);
        }
    };
}

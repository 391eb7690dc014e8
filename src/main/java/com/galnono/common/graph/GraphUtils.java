/*
 * Opens graph screens for a device and builds Format objects for date and time labels.
 * showMainGraph narrows an IHDevice to ADevSensor and takes its main GraphDimension. showGraph
 * then switches on that dimension's graph type and starts GraphActivity with device id, data type
 * and timeframe, or ZiGraphActivity with the device id alone. Each Format class wraps its own
 * SimpleDateFormat built with the default locale and reads the value as epoch milliseconds taken
 * from a Number.
 */
package com.galnono.common.graph;

import android.app.Activity;
import android.content.Intent;

import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.AppLog;
import com.galnono.common.R;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GraphUtils {

    /**
     * Five string resource ids per array. The last entry is the same custom-period string in both.
     */
    public static final int[] prevPeriodLabels = new int[] {R.string.graph_prevperiod_day, R.string.graph_prevperiod_week, R.string.graph_prevperiod_month,
            R.string.graph_prevperiod_year, R.string.graph_curperiod_custom};
    public static final int[] curPeriodLabels = new int[] {R.string.graph_curperiod_day, R.string.graph_curperiod_week, R.string.graph_curperiod_month,
            R.string.graph_curperiod_year, R.string.graph_curperiod_custom};

    /**
     * Each factory call returns a new instance, so callers never share one SimpleDateFormat, which
     * is not thread-safe.
     */
    public static Format createTimeFormat() {
        return new TimeFormat();
    }

    /**
     * Devices that are not ADevSensor, or that have no main dimension, open nothing and log
     * nothing.
     */
    public static void showMainGraph(Activity activity, IHDevice device, int timeRange) {
        if(device instanceof ADevSensor) {

            ADevSensor sensor = (ADevSensor)device;
            GraphDimension gd = sensor.getMainGraphDimension();

            if (gd != null) {
                showGraph(activity, device, gd, timeRange);
            }
        }
    }

    public static void showGraph(Activity activity, IHDevice device, GraphDimension gd, int timeRange) {
        // A null dimension or a graph type of 0 or below is ignored silently. Only unknown
        // positive types reach the error log below.
        if(gd != null && (gd.getGraphType() > 0)) {

            switch(gd.getGraphType()) {
                case GraphDimension.GENERIC_GRAPH:
                    startGraphActivity(activity, device.getUniqueId(), gd.getDataType(), timeRange);
                    break;

                case GraphDimension.ZIBASE_GRAPH:
                    startZiGraph(activity, device.getUniqueId());
                    break;

                default:
                    AppLog.logErrorMessage("IH_GraphUtils", "Unknown graph type: " + gd.getGraphType());
                    break;
            }
        }
    }

    private static void startZiGraph(Activity activity, String devUid) {
        Intent myIntent = new Intent(activity, ZiGraphActivity.class);

        // The same "devuid" key that ZiGraphActivity.onCreate reads back.
        myIntent.putExtra("devuid", devUid);

        activity.startActivity(myIntent);
    }

    public static void startGraphActivity(Activity activity, String devuid, int type, int timeRange) {
        Intent myIntent = new Intent(activity, GraphActivity.class);

        // Passes the device's unique id, not its raw id.
        myIntent.putExtra("devuid", devuid);
        myIntent.putExtra("dataType", type);
        myIntent.putExtra("timeframe", timeRange);

        activity.startActivity(myIntent);
    }

    public static Format createSmartFormat() {
        return new SmartDateFormat();
    }


    private static class TimeFormat extends Format {

        private SimpleDateFormat timeOnlyFormat;

        public TimeFormat() {
            // 24-hour clock, so 2:05 pm prints as 14:05 in the default time zone.
            timeOnlyFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            // obj must be a Number holding epoch milliseconds. Any other type throws
            // ClassCastException.
            long val = ((Number)obj).longValue();
            final Date dateObj = new Date(val);

            return timeOnlyFormat.format(dateObj, toAppendTo,pos );
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return null;
        }
    }


    // Shows only day and month for values at midnight, date and time otherwise
    private static class SmartDateFormat extends Format {

        private SimpleDateFormat dateTimeFormat;
        private SimpleDateFormat dayMonthFormat;

        public SmartDateFormat() {
            // "LL" is the numeric stand-alone month and "LLL" its abbreviated name, so the same
            // instant prints as 03/07 14:30 or 03 Jul, with the name depending on the locale.
            dateTimeFormat = new SimpleDateFormat("dd/LL HH:mm", Locale.getDefault());
            dayMonthFormat = new SimpleDateFormat("dd LLL", Locale.getDefault());
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            long val = ((Number)obj).longValue();
            final Date dateObj = new Date(val);

            // The calendar and both formatters use the default time zone, so midnight here means
            // local midnight.
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(dateObj);
            int mins = cal.get(Calendar.MINUTE);
            int hours = cal.get(Calendar.HOUR_OF_DAY);

            // Seconds and milliseconds are ignored: 00:00:45 still counts as day-only, while 00:30
            // gives mins 30 and uses the date-time pattern.
            boolean dayOnly = (mins == 0) && (hours == 0);

            DateFormat formatter = dayOnly ? dayMonthFormat : dateTimeFormat;

            return formatter.format(dateObj, toAppendTo, pos);
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return null;
        }
    }

    private static class DayMonthFormat extends Format {

        private SimpleDateFormat dateFormat;

        public DayMonthFormat() {
            dateFormat = new SimpleDateFormat("dd LLL", Locale.getDefault());
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            long val = ((Number)obj).longValue();
            final Date dateObj = new Date(val);

            return dateFormat.format(dateObj, toAppendTo,pos );
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return null;
        }
    }

    public static Format createDayMonthFormat() {
        return new DayMonthFormat();
    }

    private static class FullDateFormat extends Format {

        private SimpleDateFormat dateFormat;

        public FullDateFormat() {
            // Same day and month as DayMonthFormat plus a four-digit year, e.g. 03 Jul plus the
            // year.
            dateFormat = new SimpleDateFormat("dd LLL yyyy", Locale.getDefault());
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            long val = ((Number)obj).longValue();
            final Date dateObj = new Date(val);

            return dateFormat.format(dateObj, toAppendTo,pos );
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return null;
        }
    }

    public static Format createFullDateFormat() {
        return new FullDateFormat();
    }

}

/*
 * Shows one sensor value of one device as a time chart, with pinch zoom and drag pan along the
 * time axis. onResume either calls loadGraph or redraws from the values kept across a
 * configuration change. loadGraph works out the period from baseDate and timeframe and fetches
 * values on a background task. The task hands them to displayGraph, which builds the XYPlot, the
 * current series and an optional previous-period overlay. Pan and zoom move minPoint and maxPoint,
 * which hold the visible domain. They stay inside [startTime, endTime] as set by the last
 * displayGraph.
 */
package com.galnono.common.graph;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Generic graph view
 */
public class GraphActivity extends BaseActivity implements View.OnTouchListener {
    /**
     * Log tag passed to the IHUtils logging calls and to the async loader.
     */
    private final static String TAG_LOG = "IH_GraphActivity";

    /* Data */
    private IHDevice device = null;
    /**
     * Raw samples from the connector, keyed by time in milliseconds. null means not loaded yet or
     * the load failed; an empty list means no data. This list is kept across configuration
     * changes.
     */
    List<Map.Entry<Long, Double>> values = null;
    /**
     * Data type id of the device. It is sent to the connector, used for the unit lookup and
     * reported to analytics.
     */
    int dataType = 0;
    private Date endDate; /* Last date */
    private Date startDate; /* First date */
	/**
	 * Reference "now" for the period. onCreate sets it to the current time, and loadGraph refuses
	 * to run while it is null.
	 */
	Date baseDate; /* Base date from where to build the graph */
    /**
     * Non-null only while the progress dialog is up, so loadGraph never stacks a second one.
     */
    private ProgressDialog loadingDialog = null;

    /* Graph view & variables */
    private XYPlot chart;
    /**
     * Read only by the custom-day branch (timeframe 4) of loadGraph, together with today. This
     * class never assigns either field.
     */
    public GregorianCalendar selectedDay;
    public GregorianCalendar today;
    /**
     * Current-period series. zoom and pan read its size and x values, so they only work after
     * displayGraph has built it.
     */
    private XYSeries series;
    /**
     * Domain limits in epoch milliseconds from the last successful displayGraph. They bound
     * panning and zooming and restore the full view on reset.
     */
    private Long endTime = 0l;
    private Long startTime = 0l;
    private IHMain main = null;
    /**
     * 0 daily, 1 weekly, 2 monthly, 3 yearly, 4 custom day. It also indexes
     * GraphUtils.curPeriodLabels and prevPeriodLabels.
     */
    public int timeframe = 0;

    /* Touch handling */
    int touchMode = 0; /* 0:none, 1:drag, 2:zoom */
    boolean touched = false;
    PointF touchPoint;
    /**
     * Corners of the visible window. Only the x values are changed by pan and zoom; the y values
     * hold the calculated data min and max.
     */
    private PointF minPoint;
    private PointF maxPoint;
    /**
     * Used in zoom to pick the series point the window's left edge must stay at or below (the
     * third from last). Zoom is ignored with fewer points than this.
     */
    private final static int MAX_ZOOM_VISIBLE_VALUES = 3;
    /**
     * Minimum distance, in pixels, between two fingers for a second touch to start zoom mode.
     */
    private final static int MIN_ZOOM_DISTANCE = 5;
	/**
	 * Finger distance at the previous zoom step. The ratio of old to new distance gives the zoom
	 * factor.
	 */
	float lastSpacing;

	/**
	 * Straight-line pixel distance between the first two pointers of the event. It needs at least
	 * two pointers down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

    /**
     * Scales the window width by pFactor around its current center. For example, a window of
     * 0..100 with factor 0.5 becomes 25..75. A factor below 1 (fingers moving apart) zooms in, and
     * above 1 zooms out.
     */
    private void zoom(float pFactor) {
        float width = maxPoint.x - minPoint.x;
        float center = maxPoint.x - (width / 2);
        width = width * pFactor;
        float mw = width / 2;

        // Zoom is ignored unless series.size() is at least MAX_ZOOM_VISIBLE_VALUES. The window is
        // then stretched so it reaches at least series.getX(series.size() - MAX_ZOOM_VISIBLE_VALUES)
        // on the left and series.getX(1) on the right.
        if (series.size() >= MAX_ZOOM_VISIBLE_VALUES) {
            minPoint.x = center - mw;
            maxPoint.x = center + mw;
            minPoint.x = Math.min(minPoint.x, series.getX(series.size() - MAX_ZOOM_VISIBLE_VALUES).floatValue());
            maxPoint.x = Math.max(maxPoint.x, series.getX(1).floatValue());
            clampToBounds();
        }
    }

    /**
     * Records an analytics event for the chosen device and data type before switching the fields
     * that loadGraph and displayGraph read.
     */
    private void selectDevice(IHDevice pDevice, int pDataType) {
        AnalyticsTracker.getInstance().trackDeviceEvent(pDevice, String.valueOf(pDataType));
        device = pDevice;
        dataType = pDataType;
    }

    /**
     * true gives the error title and the error message (values could not be read or the device
     * cannot be graphed). false gives the warning title and the "no data" message.
     */
    private void showErrorPopup(boolean pIsError) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(GraphActivity.this);
        dialog.setIcon(ResourceIds.DrawableRes.ic_block_black_48dp)
                .setTitle(pIsError ? ResourceIds.StringIds.error : ResourceIds.StringIds.warning)
                .setMessage(pIsError ? ResourceIds.StringIds.msg_errgraphdata : ResourceIds.StringIds.msg_nographdata)
                .setCancelable(false)
                .setNeutralButton(ResourceIds.StringIds.menu_close, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = dialog.create();
        // A failure to show the dialog is logged rather than thrown, so the calling load or draw
        // path still returns normally.
        try {
            alert.show();
        } catch (Exception e) {
            IHUtils.logError(TAG_LOG, "Could not display error popup", e);
        }
    }

    /**
     * The field is cleared even when dismiss throws. That lets the next loadGraph open a fresh
     * dialog.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        loadingDialog = null;
    }

    /**
     * dx is in screen pixels and is turned into domain milliseconds by the ratio of window width
     * to chart width. For example, a 3600000 ms window on a 720 px chart with a 72 px drag moves
     * the window by 360000 ms. A leftward finger move gives a positive dx and moves toward later
     * times.
     */
    private void pan(float dx) {
        if (series.size() > 0) {
            float width = maxPoint.x - minPoint.x;
            dx = dx * (width / chart.getWidth());
            minPoint.x = minPoint.x + dx;
            maxPoint.x = maxPoint.x + dx;
            shiftWithinBounds(width);
        }
    }

    /**
     * Cuts each edge of the window back to [startTime, endTime] on its own, which can narrow the
     * window. zoom uses this so zooming out stops at the data period.
     */
    private void clampToBounds() {
        if (series.size() > 0) {
            float ts = startTime.longValue();
            float te = endTime.longValue();
            if(minPoint.x < ts) {
                minPoint.x = ts;
            }
            if(maxPoint.x > te) {
                maxPoint.x = te;
            }
        }
    }

    /**
     * Slides the whole window back inside [startTime, endTime] while keeping its width, so panning
     * past an end stops without shrinking the view. Only one side is corrected per call.
     */
    private void shiftWithinBounds(float width) {
        if (series.size() > 0) {
            float ts = startTime.longValue();
            float te = endTime.longValue();
            if(minPoint.x < ts) {
                minPoint.x = ts;
                maxPoint.x = ts + width;
            }
            else if(maxPoint.x > te) {
                maxPoint.x = te;
                minPoint.x = te - width;
            }
        }
    }

    /**
     * Shows the progress dialog, computes the period and starts the async fetch. The dialog is
     * dismissed later by displayGraph, or here right away when baseDate or device is missing.
     */
    void loadGraph() {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(this, "", getResources().getString(ResourceIds.StringIds.msg_reloadinggraph), false);
        }
        if (baseDate == null || device == null) {
            dismissLoading();
            showErrorPopup(false);
            return;
        }

        /* Current time, last day/week/month/year (depending on selected timeframe) */
        final GregorianCalendar g1 = new GregorianCalendar();
        // For timeframes 0 to 3: endDate is baseDate, startDate (g2) is one period earlier, and
        // the fetch starts (g3) two periods earlier. The extra period feeds the previous-period
        // overlay. For example, daily with baseDate now fetches from now minus 48 hours.
        g1.setTime(baseDate);
        GregorianCalendar g3 = new GregorianCalendar();
        GregorianCalendar g2 = new GregorianCalendar();
        if (timeframe == 0) { /* Daily */
            endDate = g1.getTime();
            g3.setTime(endDate);
            g2.setTime(endDate);
            g3.add(Calendar.DATE, -2);
            g2.add(Calendar.DATE, -1);
        } else if (timeframe == 1) { /* Weekly */
            endDate = g1.getTime();
            g3.setTime(endDate);
            g2.setTime(endDate);
            g3.add(Calendar.WEEK_OF_YEAR, -2);
            g2.add(Calendar.WEEK_OF_YEAR, -1);
        } else if (timeframe == 2) { /* Monthly */
            endDate = g1.getTime();
            g3.setTime(endDate);
            g2.setTime(endDate);
            g3.add(Calendar.MONTH, -2);
            g2.add(Calendar.MONTH, -1);
        } else if (timeframe == 3) { /* Yearly */
            endDate = g1.getTime();
            g3.setTime(endDate);
            g2.setTime(endDate);
            g2.add(Calendar.YEAR, -1);
            g3.add(Calendar.YEAR, -2);
        } else if (timeframe == 4) { /* Custom day */
            // If baseDate falls on today's date, the period ends today at baseDate's time of day.
            // Otherwise it ends at midnight starting the day after today. The period starts at
            // selectedDay, and one extra day before it is fetched.
            GregorianCalendar g0;
            if ((today.get(Calendar.YEAR) == g1.get(Calendar.YEAR)) &&
                    (today.get(Calendar.MONTH) == g1.get(Calendar.MONTH)) &&
                    (today.get(Calendar.DAY_OF_MONTH) == g1.get(Calendar.DAY_OF_MONTH))) {
                g0 = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                        g1.get(Calendar.HOUR_OF_DAY), g1.get(Calendar.MINUTE), g1.get(Calendar.SECOND));
            } else {
                g0 = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                g0.add(Calendar.DATE, 1);
            }
            endDate = g0.getTime();
            g2.setTime(selectedDay.getTime());
            g3.setTime(selectedDay.getTime());
            g3.add(Calendar.DATE, -1);
        }
        // Final copy of the fetch start, so the anonymous task can capture it.
        final Date g4 = g3.getTime();
        startDate = g2.getTime();

        new IHAsyncTask() {
            // Runs in the background. The device's connector must implement IGraphableHandler. Any
            // exception, including a failed cast, is logged and turned into null, which
            // displayGraph reports as an error.
            protected List<Map.Entry<Long, Double>> loadValues(Void... Void) {
                List<Map.Entry<Long, Double>> g;
                try {
                    g = ((IGraphableHandler) device.getConnector()).getGraphableValues(device, dataType, g4, endDate);
                } catch (Exception e) {
                    IHUtils.logError(TAG_LOG, "Error loading graph values", e);
                    g = null;
                }
                return g;
            }

            // Runs on the UI thread after the fetch. The period length is passed in whole hours,
            // for example 24 for daily and 168 for weekly.
            protected void applyValues(List<Map.Entry<Long, Double>> values) {
                GraphActivity.this.values = values;
                long dur = (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60);
                displayGraph(endDate, (int) dur);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return loadValues((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyValues((List<Map.Entry<Long, Double>>) result);
            }
        }.launch(new Void[0]);
	}

    /**
     * Rebuilds the chart from values for the period ending at curDate and lasting dur hours. Each
     * failed check (no device, not a sensor, null or empty values, no sample inside the period)
     * dismisses the loader and shows a popup. For the checks after removeAllViews, the layout is
     * left empty.
     */
    void displayGraph(Date curDate, int dur) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (device == null) {
            dismissLoading();
            showErrorPopup(false);
            return;
        }
        int textColor = IHUtils.getTextColorPrimary(this);

        LinearLayout layout = (LinearLayout) findViewById(ResourceIds.ViewIds.graph_layout);
        // Any chart from an earlier call is removed; a new XYPlot is created on every redraw.
        layout.removeAllViews();

        chart = new XYPlot(this, "graph");
        chart.setOnTouchListener(this);

        /* Completely reset graph style */
        chart.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
        chart.getBackgroundPaint().setColor(Color.TRANSPARENT);
        chart.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);
        Paint dashPaint = chart.getGraphWidget().getDomainGridLinePaint();
        DashPathEffect dpe = new DashPathEffect(new float[]{1, 1}, 1);
        dashPaint.setPathEffect(dpe);
        chart.setBorderStyle(com.androidplot.Plot.BorderStyle.SQUARE, null, null);
        chart.getBorderPaint().setColor(Color.TRANSPARENT);
        chart.setDomainLabel("");
        chart.setMarkupEnabled(false);
        chart.getGraphWidget().setMarginTop(25);
        chart.getGraphWidget().setMarginLeft(65);
        chart.getGraphWidget().setMarginRight(20);
        chart.getGraphWidget().setMarginBottom(70);
        /* Domain labels */
        Paint paintGrid1 = new Paint();
        paintGrid1.setTextSize(25);
        paintGrid1.setColor(textColor);
        paintGrid1.setSubpixelText(true);
        paintGrid1.setAntiAlias(true);
        paintGrid1.setTextAlign(Paint.Align.CENTER);
        /* Range labels */
        Paint paintGrid2 = new Paint();
        paintGrid2.setTextSize(25);
        paintGrid2.setColor(textColor);
        paintGrid2.setSubpixelText(true);
        paintGrid2.setAntiAlias(true);
        paintGrid2.setTextAlign(Paint.Align.RIGHT);
        chart.getGraphWidget().setDomainLabelPaint(paintGrid1);
        chart.getGraphWidget().setRangeLabelPaint(paintGrid2);
        chart.getGraphWidget().setDomainOriginLabelPaint(paintGrid1);
        chart.getGraphWidget().setRangeOriginLabelPaint(paintGrid2);
        /* Range label */
        Paint rlPaint = new Paint();
        rlPaint.setTextSize(30);
        rlPaint.setColor(textColor);
        rlPaint.setTextAlign(Paint.Align.CENTER);
        rlPaint.setSubpixelText(true);
        rlPaint.setAntiAlias(true);
        chart.getRangeLabelWidget().setLabelPaint(rlPaint);
        chart.getRangeLabelWidget().setSize(new SizeMetrics(15, SizeLayoutType.ABSOLUTE, 0.5f, SizeLayoutType.RELATIVE));

        // legend
        Paint lwpaint = new Paint();
        lwpaint.setTextSize(30);
        lwpaint.setColor(textColor);
        lwpaint.setSubpixelText(true);
        lwpaint.setAntiAlias(true);

        chart.getLegendWidget().setTableModel(new com.androidplot.ui.DynamicTableModel(1, 2));
        chart.getLegendWidget().setTextPaint(lwpaint);
        chart.getLegendWidget().setSize(new SizeMetrics(75, SizeLayoutType.ABSOLUTE, 0.6f, SizeLayoutType.RELATIVE));
        chart.getLegendWidget().setIconSizeMetrics(new SizeMetrics(25, SizeLayoutType.ABSOLUTE, 25, SizeLayoutType.ABSOLUTE));

        chart.setRangeValueFormat(new DecimalFormat("0.0"));
        chart.setTitle("");

        // Only ADevSensor devices give a Unit for the data type. Anything else is reported as an
        // error rather than as missing data.
        if (!(device instanceof ADevSensor)) {
            dismissLoading();
            showErrorPopup(true);
            return;
        }
        Unit unit = ((ADevSensor)device).getUnit(dataType);

        if (values == null || values.isEmpty()) {
            dismissLoading();
            showErrorPopup(values == null);
            return;
        }

        endTime = curDate.getTime();
        // The period is recomputed from whole hours. Daily with curDate at 12:00 gives startTime
        // at 12:00 the day before, and diffInterval 86400000 ms.
        startTime = endTime - (dur * 60 * 60 * 1000L);
        Long diffInterval = endTime - startTime;
        List<Number> xVals = new ArrayList<>();
        List<Number> yVals = new ArrayList<>();
        chart.setDomainBoundaries(startTime, endTime, BoundaryMode.FIXED);

        // Each sample can be a Map.Entry or a two-item ArrayList of numbers, with time first and
        // value second. Items of any other shape, or ones that fail conversion, are skipped, and
        // failures are logged.
        for (Object item : values) {
            List<Double> pair = new ArrayList<>(2);
            try {
                if (item instanceof Map.Entry<?, ?>) {
                    Map.Entry<?, ?> ev = (Map.Entry<?, ?>) item;
                    pair.add(0, ((Number) ev.getKey()).doubleValue());
                    pair.add(1, ((Number) ev.getValue()).doubleValue());
                } else if (item instanceof ArrayList<?>) {
                    ArrayList<Number> al = (ArrayList<Number>) item;
                    pair.add(0, al.get(0).doubleValue());
                    pair.add(1, al.get(1).doubleValue());
                } else {
                    continue;
                }
            }
            catch (Exception e) {
                IHUtils.logWarnWithError(TAG_LOG, "Error graph value", e);
                continue;
            }

            // Samples older than startTime belong to the previous period and are left out of the
            // current series. Values are converted into the sensor's display unit.
            if (pair.get(0) >= startTime) {
                xVals.add((long) pair.get(0).doubleValue()); /* unixtime in ms */
                yVals.add(unit.convertValue(pair.get(1)));
            }
        }
        // Data may exist but all of it may fall before the current period; this is reported as
        // missing data.
        if (yVals.isEmpty()) {
            dismissLoading();
            showErrorPopup(false);
            return;
        }

        String label;
        // Picks the series label, tick spacing and tick format per timeframe: daily ticks every 4
        // hours, weekly every 24 hours, monthly every 96 hours, and yearly and custom day split
        // into 6 ticks.
        if (timeframe == 0) { /* Daily */
            SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM", Locale.getDefault());
            label = getString(GraphUtils.curPeriodLabels[timeframe], sdf.format(curDate), "");

            chart.setDomainStep(XYStepMode.INCREMENT_BY_VAL, (double)(4 * 1000 * 60 * 60));
            chart.setDomainValueFormat(GraphUtils.createTimeFormat());
        }
        else if (timeframe == 3) { /* Yearly */
            SimpleDateFormat sdf = new SimpleDateFormat("dd LLL yyyy", Locale.getDefault());
            label = getString(GraphUtils.curPeriodLabels[timeframe], sdf.format(new Date(startTime)), sdf.format(curDate));
            chart.setDomainStep(XYStepMode.SUBDIVIDE, 6.0);
            chart.setDomainValueFormat(GraphUtils.createFullDateFormat());
        }
        else if (timeframe == 1) { /* Weekly */
            SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM", Locale.getDefault());
            label = getString(GraphUtils.curPeriodLabels[timeframe], sdf.format(new Date(startTime)), sdf.format(curDate));
            chart.setDomainStep(XYStepMode.INCREMENT_BY_VAL, (double)(24 * 1000 * 60 * 60)); // 24 hours
            chart.setDomainValueFormat(GraphUtils.createSmartFormat());
        }
        else if (timeframe == 4) { /* Custom day */
            SimpleDateFormat sdf = new SimpleDateFormat("dd LLL yyyy", Locale.getDefault());
            label = getString(GraphUtils.curPeriodLabels[timeframe], sdf.format(new Date(startTime)), sdf.format(curDate));
            chart.setDomainStep(XYStepMode.SUBDIVIDE, 6.0);
            chart.setDomainValueFormat(GraphUtils.createFullDateFormat());
        }
        else { /* Monthly */
            SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM", Locale.getDefault());
            label = getString(GraphUtils.curPeriodLabels[timeframe], sdf.format(new Date(startTime)), sdf.format(curDate));
            chart.setDomainStep(XYStepMode.INCREMENT_BY_VAL, (double)(96 * 1000 * 60 * 60)); // 96  hours
            chart.setDomainValueFormat(GraphUtils.createDayMonthFormat());
        }

        /* Current serie label depending on timeframe */
        series = new SimpleXYSeries(xVals, yVals, label);
        LineAndPointFormatter ds = new LineAndPointFormatter(Color.rgb(0, 100, 200), Color.rgb(0, 100, 100),
                Color.argb(32, 0, 30, 200), null);
        Paint p = ds.getLinePaint();
        p.setStrokeWidth(3);
        ds.setLinePaint(p);
        chart.addSeries(series, ds);

        /* Previous serie */
        if (timeframe != 4 && settings.getBoolean("SHOW_GRAPH_PREVIOUSSERIE", true)) {
            List<Number> xVals2 = new ArrayList<>();
            List<Number> yVals2 = new ArrayList<>();
            // shift is the start of the previous period, one diffInterval before startTime.
            Long shift = startTime - diffInterval;
            for (Object item : values) {
                List<Double> pair = new ArrayList<>(2);
                if (item instanceof Map.Entry<?, ?>) {
                    Map.Entry<?, ?> ev = (Map.Entry<?, ?>) item;
                    pair.add(0, ((Number) ev.getKey()).doubleValue());
                    pair.add(1, ((Number) ev.getValue()).doubleValue());
                } else if (item instanceof ArrayList<?>) {
                    ArrayList<Number> al = (ArrayList<Number>) item;
                    pair.add(0, al.get(0).doubleValue());
                    pair.add(1, al.get(1).doubleValue());
                } else {
                    continue;
                }

                // Previous-period samples are moved forward by one period so they line up with the
                // current one. For example, a daily sample at startTime minus 6 hours is drawn at
                // endTime minus 6 hours.
                if (pair.get(0) >= shift - dur && pair.get(0) <= startTime) {
                    xVals2.add((long) pair.get(0).doubleValue() + diffInterval.longValue());
                    yVals2.add(unit.convertValue(pair.get(1)));
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM", Locale.getDefault());
            XYSeries s2 = new SimpleXYSeries(xVals2, yVals2,
                    getString(GraphUtils.prevPeriodLabels[timeframe], sdf.format(new Date(startTime))));
            LineAndPointFormatter ds2 = new LineAndPointFormatter(Color.rgb(255, 66, 66), Color.rgb(240, 0, 0), null,
                    null);
            chart.addSeries(s2, ds2);
        }

        chart.setRangeLabel(getString(unit.getDisplay()) + " (" + unit.getValue() + ")");

        layout.addView(chart);

        // The plot is drawn once so calculateMinMaxVals can report the y range of the added
        // series. That range then sets fixed range boundaries, and the x window resets to the full
        // period.
        chart.redraw();
        chart.calculateMinMaxVals();
        minPoint = new PointF((float) startTime.longValue(),
                chart.getCalculatedMinY().floatValue());
        maxPoint = new PointF((float) endTime.longValue(),
                chart.getCalculatedMaxY().floatValue());
        float curMin_ = minPoint.y;
        // With SHOW_GRAPH_ZERO on (off by default) and all values positive, the axis starts from
        // zero instead of the data minimum.
        if (settings.getBoolean("SHOW_GRAPH_ZERO", false) && minPoint.y > 0) {
            curMin_ = 0;
        }
	    // Pads the range by 10% of the data spread on both ends. For example, values 10..20 give
	    // 9..21, or -1..21 when starting from zero.
	    double gap = maxPoint.y - minPoint.y;
        gap = gap * 0.1;
		chart.setRangeBoundaries(curMin_ - gap, maxPoint.y + gap, BoundaryMode.FIXED);

        dismissLoading();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        main = ((GalnoNoApplication)getApplicationContext()).getIhMain();
		Bundle bundle = getIntent().getExtras();
		// With no extras, the method returns before the layout is set and baseDate stays null.
		// onResume then reaches loadGraph, which shows the "no data" warning.
		if (bundle == null) {
            IHUtils.logWarn(TAG_LOG, "Got empty bundle !");
            return;
        }
		String deviceUniqueID = bundle.getString("devuid");
		dataType = bundle.getInt("dataType");
        if (deviceUniqueID != null) {
            // A failed device lookup is swallowed, leaving device null. The later checks then show
            // the warning popup.
            try {
                selectDevice(main.findDeviceFromUniqueID(deviceUniqueID), dataType);
            } catch (Exception ignored) {
            }
        }
        if (device != null) {
	        setTitle(device.getName());
        }

		setContentView(ResourceIds.LayoutIds.activity_graph_generic);

		Toolbar myToolbar = (Toolbar) findViewById(ResourceIds.ViewIds.my_toolbar);
		setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

        baseDate = new Date();

        // After a configuration change, the state from onRetainCustomNonConfigurationInstance is
        // restored by index, so both methods must keep the same order. If values was null, the
        // instanceof test fails and the timeframe comes from the intent, which forces a reload.
        ArrayList<?> ret = (ArrayList<?>) getLastCustomNonConfigurationInstance();
        if (ret != null && ret.get(0) instanceof List<?>) {
            values = (List<Map.Entry<Long, Double>>) ret.get(0);
            endDate = (Date)ret.get(1);
            startDate = (Date)ret.get(2);
            timeframe = (Integer)ret.get(3);
        } else {
            timeframe = bundle.getInt("timeframe");
        }

        // Placeholders until displayGraph sets the window from the loaded data.
        minPoint = new PointF(0, 0);
        maxPoint = new PointF(0, 0);

        IHUtils.logDebug(TAG_LOG, "onCreate()");
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(ResourceIds.MenuIds.activity_graph_gen, menu);
		return true;
	}

	 @Override
     public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up/home button opens the graph parameters dialog, the same as the configure item,
		// instead of going back.
		if (id == android.R.id.home || id == ResourceIds.ViewIds.menu_confgraph) {
            new GraphParamsDialog(GraphActivity.this).show();
            return true;
		}
        else if (id == ResourceIds.ViewIds.menu_resetview) {
            // Restores the full period saved by the last displayGraph. This does nothing until a
            // chart exists.
            if (chart != null) {
                chart.setDomainBoundaries(startTime, endTime, BoundaryMode.FIXED);
                minPoint.x = (float) startTime.longValue();
                maxPoint.x = (float) endTime.longValue();
                chart.redraw();
                return true;
            }
        }
		else if (id == ResourceIds.ViewIds.menu_choosegraph) {
            // Builds the pick list from every graphable sensor. Each GENERIC_GRAPH dimension
            // becomes one entry, so one device can appear more than once.
            List<IHDevice> devices = this.main.getDevices();
			final List<GraphDimension> dimensions = new ArrayList<>();
            if (devices != null && devices.size() > 0) {
                // The device list is iterated while holding its lock. Only dimensions with graph
                // type GENERIC_GRAPH are offered.
                synchronized (devices) {
                    for (IHDevice device : devices) {
                        if (device instanceof ADevSensor && ((ADevSensor)device).isGraphable()) {
                            List<GraphDimension> dimensionList = ((ADevSensor) device).getGraphDimensions();
                            for (GraphDimension dimension : dimensionList) {
                                if (dimension.getGraphType() == GraphDimension.GENERIC_GRAPH) {
                                    dimensions.add(dimension);
                                }
                            }
                        }
                    }
                }
            }
			// names and dimensions share indexes. The adapter and the click handler both rely on
			// position matching the same dimension.
			final String[] names = new String[dimensions.size()];
			int i = 0;
			for (GraphDimension dimension : dimensions) {
                names[i] = dimension.getDevice().getName();
				i++;
            }
			ArrayAdapter<String> adapt = new ArrayAdapter<String>(this, ResourceIds.LayoutIds.graph_selectlist, android.R.id.text1, names) {
			    @Override
			    public View getView(int position, View convertView, ViewGroup parent) {
			        View view = super.getView(position, convertView, parent);

			        TextView t1 = (TextView) view.findViewById(android.R.id.text1);
                    TextView t2 = (TextView) view.findViewById(android.R.id.text2);
			        ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
			        // Rows whose views or resources fail are printed and still returned, so one
			        // bad dimension does not break the list.
			        try {
			        	 t1.setText(names[position]);
                         t2.setText(dimensions.get(position).getDisplay());
						 imageView.setImageResource(dimensions.get(position).getIcon());
                    } catch (Exception ex) {
			        	ex.printStackTrace();
                    }

			        return view;
			    }
			};
		  	AlertDialog.Builder builderListRadio = new AlertDialog.Builder(this);
		  	builderListRadio.setTitle(ResourceIds.StringIds.menu_choosegraph)
                    .setIcon(ResourceIds.DrawableRes.ic_folder_black_48dp)
                    .setAdapter(adapt, new android.content.DialogInterface.OnClickListener() {
							@Override
						    public void onClick(android.content.DialogInterface dialog, int pos) {
                                GraphDimension graphDimension = dimensions.get(pos);
                                // Clearing values means an onResume before the new load finishes
                                // fetches again, rather than redrawing the previous device's data.
                                GraphActivity.this.values = null;
                                selectDevice(graphDimension.getDevice(), graphDimension.getDataType());
                                setTitle(device.getName());
                                loadGraph();
                                dialog.dismiss();
						     }
						   })
                    .setNegativeButton(ResourceIds.StringIds.menu_close, new android.content.DialogInterface.OnClickListener() {
						    public void onClick(android.content.DialogInterface dialog, int pos) { dialog.dismiss(); } });
            AlertDialog alertDialogRadio = builderListRadio.create();
            alertDialogRadio.show();
            return true;
		}
		return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
		// Hides the title-bar spinner enabled in onCreate. Cached values are redrawn without a
		// fetch, with the period rebuilt from the saved dates.
		setProgressBarIndeterminateVisibility(false);
        if (values == null) {
            loadGraph();
        } else {
            long dur = (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60);
            displayGraph(endDate, (int) dur);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        ArrayList<Object> conf = new ArrayList<>();
        conf.add(0, values);
        conf.add(1, endDate);
        conf.add(2, startDate);
        conf.add(3, timeframe);
        return conf;
    }

    @Override
	public boolean onTouch(View arg0, MotionEvent event) {
        // A first finger starts pan mode. A second finger at least MIN_ZOOM_DISTANCE pixels away
        // switches to zoom mode. Lifting any finger ends both modes, so pan does not resume with
        // the finger that stays down.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		    case MotionEvent.ACTION_DOWN:
		    	touchPoint = new PointF(event.getX(), event.getY());
		        touchMode = 1;
		        touched = true;
		        break;
		    case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_POINTER_UP:
		        touchMode = 0;
		        break;
		    case MotionEvent.ACTION_POINTER_DOWN: /* Zoom related */
		    	lastSpacing = spacing(event);
		        if (lastSpacing > MIN_ZOOM_DISTANCE) {
		        	touchMode = 2;
		        }
		        break;
		    case MotionEvent.ACTION_MOVE:
				// Each move pans by the pixel change since the last event, then applies the moved
				// window to the chart.
				if (touchMode == 1) {
					PointF p1 = touchPoint;
					touchPoint = new PointF(event.getX(), event.getY());
					pan(p1.x - touchPoint.x);
					chart.setDomainBoundaries(Float.valueOf(minPoint.x), Float.valueOf(maxPoint.x), BoundaryMode.FIXED);
                    chart.redraw();
		        } else if (touchMode == 2) { /* Not in move mode but in zoom mode */
                    // The ratio of previous to current finger distance is the zoom factor.
                    // Spreading from 100 px to 200 px gives 0.5, which halves the visible width.
                    float oldDist = lastSpacing;
                    lastSpacing = spacing(event);
                    zoom(oldDist / lastSpacing);
                    chart.setDomainBoundaries(Float.valueOf(minPoint.x), Float.valueOf(maxPoint.x), BoundaryMode.FIXED);
                    chart.setDomainValueFormat(GraphUtils.createSmartFormat());
					// After a zoom, ticks switch to the smart format and are split into 6 in
					// landscape or 4 in portrait.
					if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
						chart.setDomainStep(XYStepMode.SUBDIVIDE, 6.0);
					}
					else {
						chart.setDomainStep(XYStepMode.SUBDIVIDE, 4.0);
					}
                    chart.redraw();
		        }
		        break;
		}
		// Every touch is consumed, so the chart gets no other touch handling.
		return true;
	}	
}

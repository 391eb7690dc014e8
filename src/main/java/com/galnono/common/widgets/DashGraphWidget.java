/*
 * Shows a small dashboard graph of one sensor data type over a chosen timeframe, and reloads it on
 * demand. setupWidget restores the stored data type and timeframe from the widget params,
 * registers as a device observer, wires a click that opens the full graph, then calls
 * updateWidget. updateWidget calls startLoadGraphData, which computes the date windows and fetches
 * values in the background. Its result lands in listData and feeds setupGraphPreview, which builds
 * a fresh plot. The two configuration dialogs write their choice into the dashboard definition,
 * persist it, update the shared dimension or timeframe field and start a new load.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.Unit;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.graph.GraphUtils;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.ArrayIds;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;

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
 * Relies on mDevice being an ADevSensor for most graph work, because dimensions and units are read
 * through casts to that type.
 */
public class DashGraphWidget extends IHDashDeviceWidget implements IWidgetConfigurable {

    private static final String TAG = "IH_DashGraphWidget";
    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_graph_dash;
    public static int WIDGET_DESCRIPTION = StringIds.widget_graph_dash_desc;

    /**
     * Keys into the widget params map; the graph value is a data type number and the timeframe
     * value is an index, both stored as decimal strings.
     */
    private static final String PARAM_GRAPH = "graph";
    private static final String PARAM_TIMEFRAME = "timeframe";

    /**
     * Replaced by a new plot on each setupGraphPreview call, which gets past the empty-data check;
     * null until then.
     */
    private XYPlot mySimpleXYPlot = null;
    /**
     * Domain bounds in epoch milliseconds: the max is the load instant and the min is that instant
     * minus the displayed duration.
     */
    private Long xAxisMainMax = 0L;
    private Long xAxisMainMin = 0L;
    /**
     * Replaced by each finished background load; null when the fetch failed.
     */
    List< Map.Entry< Long,Double>> listData = null;

    /**
     * Index 0 to 3 selects day, week, month or year in startLoadGraphData and setupGraphPreview;
     * it also indexes GraphUtils.curPeriodLabels.
     */
    private int timeframe = 0;
    /**
     * Read by the background task when it runs, so a change made in the dialog before the task
     * starts is honoured.
     */
    private GraphDimension dimension = null;

    public DashGraphWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * msgDuration is in hours. Requires dimension to be non-null, because it is dereferenced to
     * pick the unit.
     */
    private void setupGraphPreview(Date dateNow, int msgDuration) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        RelativeLayout graphPlace = (RelativeLayout) findViewById(ViewIds.graphplace);

        if (graphPlace == null) return;
        // Clears the previous plot so that repeated reloads do not stack plots; an early return
        // below leaves the area empty.
        graphPlace.removeAllViews();

        // Get default text size
        TypedValue tv = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textAppearanceSmall, tv, true);
        int[] textSizeAttr = new int[]{android.R.attr.textSize};
        int indexOfAttrTextSize = 0;
        TypedArray a = getContext().obtainStyledAttributes(tv.data, textSizeAttr);
        int textSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        // Shrinks the theme's small text size, e.g. 24 px becomes 15 px; a missing attribute
        // yields -1 and then (int)(-0.625) = 0.
        textSize = (int)(((double)textSize)/1.6);
        // TypedArray must be recycled after use; textSize is already copied out.
        a.recycle();

        mySimpleXYPlot = new XYPlot(getContext(), "graph");
        // make plot paints transparent
        mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getBackgroundPaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);
        // Dotted vertical grid lines: 1 px drawn, 1 px gap.
        mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));
        mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        mySimpleXYPlot.getBorderPaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.setDomainLabel("");
        mySimpleXYPlot.setMarkupEnabled(false);
        mySimpleXYPlot.getGraphWidget().setClippingEnabled(true);
        // Pixel margins around the grid leave room for the range labels on the left and the domain
        // labels below.
        mySimpleXYPlot.getGraphWidget().setMarginTop(8f);
        mySimpleXYPlot.getGraphWidget().setMarginLeft(35f);
        mySimpleXYPlot.getGraphWidget().setMarginBottom(22);
        mySimpleXYPlot.getGraphWidget().setMarginRight(22);
        // text paints for labels
        final int textColor = IHUtils.getTextColorPrimary(getContext());
        Paint paintDomain = new Paint();
        paintDomain.setTextSize(20);
        paintDomain.setColor(textColor);
        paintDomain.setSubpixelText(true);
        paintDomain.setAntiAlias(true);
        paintDomain.setTextAlign(Paint.Align.CENTER);
        // This scaled theme size replaces the 20 set above, so both axes use the same size as the
        // legend.
        paintDomain.setTextSize(textSize);
        Paint paintRange = new Paint();
        paintRange.setColor(textColor);
        paintRange.setSubpixelText(true);
        paintRange.setAntiAlias(true);
        // Range labels are right-aligned so that they end against the left margin of the grid.
        paintRange.setTextAlign(Paint.Align.RIGHT);
        paintRange.setTextSize(textSize);
        mySimpleXYPlot.getGraphWidget().setDomainLabelPaint(paintDomain);
        mySimpleXYPlot.getGraphWidget().setRangeLabelPaint(paintRange);
        mySimpleXYPlot.getGraphWidget().setDomainOriginLabelPaint(paintDomain);
        mySimpleXYPlot.getGraphWidget().setRangeOriginLabelPaint(paintRange);
        // position the graph at the top left
        mySimpleXYPlot.getGraphWidget().position(
                0, XLayoutStyle.ABSOLUTE_FROM_LEFT,
                0, YLayoutStyle.ABSOLUTE_FROM_TOP,
                AnchorPosition.LEFT_TOP);
        // fill the whole area
        mySimpleXYPlot.getGraphWidget().setSize(new SizeMetrics(1, SizeLayoutType.FILL, 1, SizeLayoutType.FILL));
        DecimalFormat myFormat = new DecimalFormat("0.0");
        mySimpleXYPlot.setRangeValueFormat(myFormat);
        // Clear up title, labels, etc.
        mySimpleXYPlot.setTitle("");
        // Removing these layout widgets lets the graph widget, sized to FILL above, take the whole
        // plot area.
        mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getDomainLabelWidget());
        mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getTitleWidget());
        mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getLegendWidget());
        mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getRangeLabelWidget());

        // Resolved before the empty check; it converts each y value and labels the legend.
        Unit unit = ((ADevSensor)mDevice).getUnit(dimension.getDataType());
        // The message set by startLoadGraphData stays visible and no plot is added.
        if (listData == null || listData.isEmpty()) {
            IHUtils.logErrorMessage(TAG, "Error : no data to graph");
            return;
        }

        xAxisMainMax = dateNow.getTime();
        // Example for the day timeframe: msgDuration 24 gives min = max - 86,400,000 ms. A year of
        // 8784 hours still fits in int before the final multiply by 1000L.
        xAxisMainMin = xAxisMainMax - msgDuration*60*60*1000L;

        List<Long> xVals = new ArrayList<>();
        List<Double> yVals = new ArrayList<>();

        // A fixed domain makes the x axis span exactly the window, whatever the data covers.
        mySimpleXYPlot.setDomainBoundaries(xAxisMainMin, xAxisMainMax, BoundaryMode.FIXED);
        // Each item may be a Map.Entry or a two-element list of numbers. Other types are skipped,
        // and entries that fail the Number casts are logged and skipped.
        for (Object mapObj : listData) {
            ArrayList<Double> dataPoint = new ArrayList<>(2);
            try {
                if (mapObj instanceof Map.Entry) {
                    Map.Entry map = (Map.Entry) mapObj;
                    dataPoint.add(0, ((Number) map.getKey()).doubleValue());
                    dataPoint.add(1, ((Number) map.getValue()).doubleValue());
                } else if (mapObj instanceof ArrayList) {
                    ArrayList map = (ArrayList) mapObj;
                    dataPoint.add(0, ((Number) map.get(0)).doubleValue());
                    dataPoint.add(1, ((Number) map.get(1)).doubleValue());
                } else continue;
            } catch (Exception e) {
                IHUtils.logWarnWithError(TAG, "Error adding graph point", e);
                continue;
            }
            // The request reaches back two periods, so only points at or after the window start
            // are kept; later points stay and are cut by the clipping enabled above.
            if (dataPoint.get(0) >= xAxisMainMin) {
                xVals.add(dataPoint.get(0).longValue());
                // The raw value is converted into the unit chosen for the dimension's data type.
                yVals.add(unit.convertValue(dataPoint.get(1)));
            }
        }
        // All points fell before the window, so nothing is drawn.
        if (yVals.isEmpty()) return;
        String seriesTitle = null;
        // Day view: the title uses only today's date and the second format argument is empty; a
        // tick every 14,400,000 ms, i.e. 4 hours, gives six steps over 24 hours.
        if (timeframe== 0) {
            SimpleDateFormat serieTitleTimeFmt = new SimpleDateFormat("EEE dd MMM", Locale.getDefault());
            seriesTitle = activity.getString(GraphUtils.curPeriodLabels[timeframe], serieTitleTimeFmt.format(dateNow), "");
            mySimpleXYPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 4*60*60*1000);
            mySimpleXYPlot.setDomainValueFormat(GraphUtils.createTimeFormat());
        } else if (timeframe == 3) {
            SimpleDateFormat serieTitleTimeFmt = new SimpleDateFormat("dd LLL yyyy", Locale.getDefault());
            seriesTitle = activity.getString(GraphUtils.curPeriodLabels[timeframe], serieTitleTimeFmt.format(new Date(xAxisMainMin)), serieTitleTimeFmt.format(dateNow));
            mySimpleXYPlot.setDomainStep(XYStepMode.SUBDIVIDE, 6d);
            mySimpleXYPlot.setDomainValueFormat(GraphUtils.createDayMonthFormat());
        } else if (timeframe == 1) {
            SimpleDateFormat serieTitleTimeFmt = new SimpleDateFormat("EEE dd MMM", Locale.getDefault());
            seriesTitle = activity.getString(GraphUtils.curPeriodLabels[timeframe], serieTitleTimeFmt.format(new Date(xAxisMainMin)), serieTitleTimeFmt.format(dateNow));
            mySimpleXYPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 24*60*60*1000);
            mySimpleXYPlot.setDomainValueFormat(GraphUtils.createDayMonthFormat());
        } else if (timeframe == 2) {
            SimpleDateFormat serieTitleTimeFmt = new SimpleDateFormat("EEE dd MMM", Locale.getDefault());
            seriesTitle = activity.getString(GraphUtils.curPeriodLabels[timeframe], serieTitleTimeFmt.format(new Date(xAxisMainMin)), serieTitleTimeFmt.format(dateNow));
            mySimpleXYPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 4*24*60*60*1000);
            mySimpleXYPlot.setDomainValueFormat(GraphUtils.createDayMonthFormat());
        }

        SimpleXYSeries series1 = new SimpleXYSeries(xVals, yVals, seriesTitle);

        // Instantiate a series formatter
        LineAndPointFormatter myFormat1 = new LineAndPointFormatter(Color.rgb(0, 100, 200), Color.argb(0, 0, 100, 100), Color.argb(32, 0, 30, 200), null);

        //Style that serie
        Paint linePaint = myFormat1.getLinePaint();
        // Line stroke is 2 px.
        linePaint.setStrokeWidth(2);
        myFormat1.setLinePaint(linePaint);
        Paint fillPaint = myFormat1.getFillPaint();
        fillPaint.setStrokeWidth(1);
        myFormat1.setFillPaint(fillPaint);

        mySimpleXYPlot.addSeries(series1, myFormat1);

        //Setup main plot graph legend
        TextView tvLegend = (TextView) findViewById(ViewIds.graphlegend);
        // Legend reads as the unit's display name followed by its value in parentheses, at the
        // same pixel size as the axis labels.
        tvLegend.setText(this.getContext().getString(unit.getDisplay()) + " (" + unit.getValue() + ")");
        tvLegend.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // add graph to the layout and draw
        graphPlace.addView(mySimpleXYPlot);
        mySimpleXYPlot.redraw();
        // Computes the y extent of the added series; only the y parts of the two points feed the
        // range below.
        mySimpleXYPlot.calculateMinMaxVals();
        PointF minXY = new PointF(xAxisMainMin, mySimpleXYPlot.getCalculatedMinY().floatValue());
        PointF maxXY = new PointF(xAxisMainMax, mySimpleXYPlot.getCalculatedMaxY().floatValue());
        float minYCalc = minXY.y;

        // start the range at zero if the preference is set and all values are positive
        if (sp.getBoolean("SHOW_GRAPH_ZERO", false) && minXY.y > 0f) minYCalc = 0f;

        // Each bound moves 10% outward from its own value: min 20 and max 30 give 18 to 33, min -5
        // gives -5.5 and max -2 gives -1.8; a zero bound stays at zero.
        mySimpleXYPlot.setRangeBoundaries(
                minYCalc < 0d ? minYCalc * 1.1d : minYCalc * 0.9d,
                maxXY.y < 0d ? maxXY.y * 0.9d : maxXY.y * 1.1d,
                BoundaryMode.FIXED);
    }

    @Override
    public void configure() {
        // Opens only for sensors offering two or more generic dimensions.
        if (!(mDevice instanceof ADevSensor)) return;
        if (((ADevSensor)mDevice).getGenericGraphDimensions() == null || ((ADevSensor)mDevice).getGenericGraphDimensions().size() <= 1) // nothing to choose with fewer than two dimensions
            return;

        final DashboardActivity act = (DashboardActivity)activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(StringIds.menu_choosegraph);
        final List<GraphDimension> dims = ((ADevSensor)mDevice).getGenericGraphDimensions();
        String[] dimsTxt = new String[dims.size()];
        // -1 leaves no item preselected when the current dimension matches none of the list.
        int curSel = -1;
        int idx = 0;
        for (GraphDimension dim : dims) {
            dimsTxt[idx] = activity.getString(dim.getDisplay());
            // Needs dimension set, as setupWidget does for a device.
            if (dim.getDataType() == this.dimension.getDataType())
                curSel = idx;
            idx++;
        }
        // The click parameter idx is the chosen position in dims and shadows the loop counter.
        builder.setSingleChoiceItems(dimsTxt, curSel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(android.content.DialogInterface arg0, int idx) {
                // id identifies this widget among the activity's dashboard definitions.
                DashWidgetDef ww = act.findWidgetDefById(id);
                if (ww != null) {
                    // Stored as the data type so setupWidget can restore it through
                    // getGraphDimension.
                    ww.params.put(PARAM_GRAPH, String.valueOf(dims.get(idx).getDataType()));
                    dimension = dims.get(idx);
                } else IHUtils.logErrorMessage(TAG, "Could not save graph pref");

                // Persists and reloads even when the definition was not found; the reload then
                // uses the unchanged dimension.
                act.persistDashboards();
                startLoadGraphData();
                arg0.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Appends to the parent's configuration items.
        List<DialogItem> menu = super.getConfigurationMenuItems();

        menu.add(new IconItem() {
            public int getIconResource() { return DrawableRes.ic_date_range_black_48dp; }
            public String getName(Context ctx) { return ctx.getString(StringIds.graph_timeframe); }
            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                final DashboardActivity act = (DashboardActivity)activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(DashGraphWidget.this.getContext());
                builder.setTitle(StringIds.graph_timeframe);
                int curSel = 0;
                // Preselects the stored timeframe; a missing or unparsable value falls back to
                // position 0, the day view.
                if (mParams.get(PARAM_TIMEFRAME) != null) {
                    try {
                        curSel = Integer.parseInt(mParams.get(PARAM_TIMEFRAME));
                    } catch (Exception e) {
                        IHUtils.logError(TAG, "Could not read timeframe pref", e);
                    }
                }
                builder.setSingleChoiceItems(ArrayIds.graph_timeframes_static, curSel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(android.content.DialogInterface arg0, int arg1) {
                        DashWidgetDef ww = act.findWidgetDefById(id);
                        if (ww != null) {
                            // The chosen list position becomes the stored timeframe index, then
                            // the graph reloads with it.
                            ww.params.put(PARAM_TIMEFRAME, String.valueOf(arg1));
                            timeframe = arg1;
                        } else IHUtils.logErrorMessage(TAG, "Could not save timeframe pref");

                        act.persistDashboards();
                        startLoadGraphData();
                        arg0.dismiss();
                    }
                });
                builder.create().show();

                return true;
            }
        });

        // Mirrors configure's guard, so the item appears only when configure would open a dialog.
        if (mDevice instanceof ADevSensor && ((ADevSensor)mDevice).getGenericGraphDimensions() != null && ((ADevSensor)mDevice).getGenericGraphDimensions().size() > 1) {
            menu.add(new IconItem() {
                public int getIconResource() { return DrawableRes.ic_folder_black_48dp; }
                public String getName(Context ctx) { return ctx.getString(StringIds.menu_choosegraph); }
                @Override
                public boolean onClick(IHDevActivity activity, View view) {
                    configure();
                    return true;
                }
            });
        }

        return menu;
    }

    /**
     * Returns the first generic dimension whose data type matches, otherwise the device's main
     * graph dimension. Requires an ADevSensor device.
     */
    public GraphDimension getGraphDimension(int dataType) {
        GraphDimension ret = ((ADevSensor)mDevice).getMainGraphDimension();
        List<GraphDimension> dims = ((ADevSensor)mDevice).getGenericGraphDimensions();
        if (dims != null && dims.size() > 0) {
            for (GraphDimension dim : dims) {
                if (dim.getDataType() == dataType) {
                    ret = dim;
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public List<DialogItem> getRootMenuItems() {
        // Adds a reload entry that refetches and redraws the graph.
        List<DialogItem> menu = super.getRootMenuItems();

        menu.add(new IconItem() {
            public int getIconResource() { return DrawableRes.ic_refresh_black_48dp; }
            public String getName(Context ctx) { return ctx.getString(StringIds.menu_reload); }
            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                startLoadGraphData();
                return true;
            }
        });

        return menu;
    }

    @Override
    protected void onDetachedFromWindow() { // Remove observer on detach
        // Removes the observer that setupWidget registered, so device updates stop reaching a
        // detached widget.
        super.onDetachedFromWindow();
        if (mDevice != null) {
            mDevice.deleteObserver(this);
            IHUtils.logDebug(TAG, "Removing observer");
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        final FrameLayout bgLayout = (FrameLayout)findViewById(ViewIds.dashwidget_bg);
        // Demo mode shows a static chart icon in place of the graph and loads no data.
        if (isDemoMode()) {
            if (bgLayout != null)
                bgLayout.removeAllViews();

            // Setup contents
            ImageView img = new ImageView(activity);
            img.setImageResource(DrawableRes.ic_insert_chart_black_48dp);
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            img.setLayoutParams(imgParams);

            bgLayout.addView(img);
            return;
        }

        // Listen on device updates (to reload graph)
        if (isInEditMode() || mDevice == null) return;

        // Try retrieving main dimension as param if exists and not null
        if (mParams != null && mParams.get(PARAM_GRAPH) != null) {
            // A stored data type that does not parse is logged, and the main dimension fallback
            // below applies.
            try {
                dimension = getGraphDimension(Integer.parseInt(mParams.get(PARAM_GRAPH)));
            } catch (Exception e) {
                IHUtils.logError(TAG, "Could not read graph pref", e);
            }
        }

        // Covers a missing param, a parse failure or an unmatched data type.
        if (dimension == null) {
            dimension = ((ADevSensor)mDevice).getMainGraphDimension();
        }

        mDevice.addObserver(this);

        // Opens the full graph only for graphable devices that have graph dimensions, using the
        // dimension and timeframe current at click time.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ADevSensor dev = (ADevSensor)mDevice;
                if (dev.isGraphable() && dev.getGraphDimensions() != null && dev.getGraphDimensions().size() > 0) {
                    trackWidgetAction();
                    if (dimension != null)
                        GraphUtils.showGraph(activity, mDevice, dimension, timeframe);
                    else
                        GraphUtils.showMainGraph(activity, mDevice, timeframe);
                }
            }
        });

        // Try retrieving timeframe as param if exists and not null
        if (mParams != null && mParams.get(PARAM_TIMEFRAME) != null) {
            // Read before updateWidget, so the first load already uses the stored timeframe.
            try {
                timeframe = Integer.parseInt(mParams.get(PARAM_TIMEFRAME));
            } catch (Exception e) {
                IHUtils.logError(TAG, "Could not read timeframe pref", e);
            }
        }

        // Starts the first data load.
        updateWidget();
    }

    void startLoadGraphData() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        TextView tvMsg = (TextView) findViewById(ViewIds.graphmsg);
        // Shows a reloading message while the fetch runs.
        if (tvMsg != null) {
            tvMsg.setText(StringIds.msg_reloadinggraph);
        }

        // All three calendars start from the same instant, so the windows share one end point.
        final GregorianCalendar cDateNow = new GregorianCalendar();
        final GregorianCalendar cDateStartGraph = new GregorianCalendar();
        final GregorianCalendar cDateStartReq = new GregorianCalendar();
        final Date dateNow = cDateNow.getTime();

        cDateStartGraph.setTime(dateNow);
        cDateStartReq.setTime(dateNow);

        // The graph window goes back one period and the request goes back two. For timeframe 1,
        // the graph starts 7 days back and the request 14 days back; an unknown timeframe leaves
        // both at now.
        if (timeframe == 0) {
            cDateStartGraph.add(Calendar.DAY_OF_YEAR, -1);
            cDateStartReq.add(Calendar.DAY_OF_YEAR, -2);
        } else if (timeframe == 1) {
            cDateStartGraph.add(Calendar.WEEK_OF_YEAR, -1);
            cDateStartReq.add(Calendar.WEEK_OF_YEAR, -2);
        } else if (timeframe == 2) {
            cDateStartGraph.add(Calendar.MONTH, -1);
            cDateStartReq.add(Calendar.MONTH, -2);
        } else if (timeframe == 3) {
            cDateStartGraph.add(Calendar.YEAR, -1);
            cDateStartReq.add(Calendar.YEAR, -2);
        }

        final Date reqStartDate = cDateStartReq.getTime();
        final Date startGraphDate = cDateStartGraph.getTime();

        // Any failure in the fetch, including the cast of the connector to IGraphableHandler, is
        // logged and yields null.
        IHAsyncTask<Void,Void,List< Map.Entry<Long,Double>>> task = new IHAsyncTask<Void, Void, List<Map.Entry<Long, Double>>>() {
            @Override
            protected List<Map.Entry<Long, Double>> doInBackground(Void... voids) {
                List<Map.Entry<Long,Double>> vals = null;
                try {
                    // dimension must be set by this point or the fetch fails and returns null.
                    int dataType = DashGraphWidget.this.dimension.getDataType();
                    vals = ((IGraphableHandler) mDevice.getConnector()).getGraphableValues(DashGraphWidget.this.mDevice, dataType, reqStartDate, dateNow);
                } catch (Exception e) {
                    e.printStackTrace();
                    IHUtils.logWarn(TAG, "Error getting values");
                }
                return vals;
            }

            @Override
            protected void onPostExecute(List<Map.Entry<Long, Double>> l) {
                listData = l;
                // Hours in the graph window, truncated; calendar months and years vary, e.g. a
                // 30-day month gives 720 and a 365-day year 8760.
                long msgDuration = (dateNow.getTime()-startGraphDate.getTime())/(60*60*1000);
                // A failed or empty fetch shows the error message and keeps any earlier plot in
                // place.
                if (listData == null || listData.size() <= 0) {
                    TextView t = (TextView)findViewById(ViewIds.graphmsg);
                    if (t != null)
                        t.setText(StringIds.msg_errgraphdata);
                } else {
                    setupGraphPreview(dateNow, (int)msgDuration);
                }
            }
        };

        task.launch();
    }

    @Override
    public void updateWidget() {
        super.updateWidget();

        // Outside demo mode with a device, each update triggers a full reload.
        if (isDemoMode() || mDevice == null) {
            return;
        }

        startLoadGraphData();
    }
}

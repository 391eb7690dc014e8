/*
 * Gives a sensor's dashboard widget graph behaviour: a tap opens the main graph, and a vertical
 * fling flips the widget between its main face and a small graph preview. setupWidget installs the
 * gesture detector, and a fling calls flipView, which starts startLoadGraphData when going to the
 * graph face. That task fetches twice the default period of values through the device's connector,
 * stores them in listData, and calls setupGraphPreview to draw only the most recent period.
 * Flipping back drops listData and the plot, so each visit to the graph face reloads. The root
 * menu gains graph entries, the configuration menu gains a unit change entry, and both changeIcons
 * overloads fill the sensor icon view.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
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
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.Unit;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.graph.GraphUtils;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconItem;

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
 * Abstract base that adds graph, flip and unit features on top of the device widget; both
 * changeIcons overloads below satisfy ICustomizableIcon.
 */
public abstract class IHDashSensorWidget extends IHDashDeviceWidget implements ICustomizableIcon
{
    private static final String TAG = "IH_IHDashSensorWidget";

    // Attributes.
    private IHViewFlipper mFlipper = null;
    /**
     * Stays null unless setupWidget's conditions hold; in that case no touch listener is installed
     * either.
     */
    private GestureDetector mGesture = null;
    /**
     * Rebuilt from scratch on every setupGraphPreview call and set to null when flipping back to
     * the main face.
     */
    private XYPlot mySimpleXYPlot = null;
    /**
     * Right edge of the preview's time window in epoch milliseconds, set to the current time when
     * the preview is drawn.
     */
    private Long xAxisMainMax = 0L;
    /**
     * Left edge of the preview window, e.g. 1 day before xAxisMainMax, which is 86,400,000 ms
     * earlier.
     */
    private Long xAxisMainMin = 0L;
    /**
     * Null means no data is held; written by the load task's callback and cleared by flipView, so
     * its state decides whether a flip reloads.
     */
    List<Map.Entry<Long, Double>> listData = null;
    /**
     * True while the main face is showing, so the next flip goes to the graph face; toggled only
     * by flipView.
     */
    private boolean flipMainView = true;

    /**
     * Constructor.
     */
    public IHDashSensorWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // By default: any click opens the main graph.
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click does nothing unless the device is a graphable sensor with at least one
                // graph dimension.
                if (mDevice != null && mDevice instanceof ADevSensor)
                {
                    ADevSensor lADevSensor = (ADevSensor) mDevice;
                    if (lADevSensor.isGraphable())
                    {
                        if (lADevSensor.getGraphDimensions() != null && lADevSensor.getGraphDimensions().size() > 0)
                        {
                            // The action is tracked before the graph screen is opened.
                            trackWidgetAction();
                            GraphUtils.showMainGraph(activity, mDevice, 0);
                        }
                    }
                }
            }
        });
    }

    /**
     * Each call with a flipper present moves one face and toggles flipMainView; if the flipper
     * view is missing, nothing changes, not even the flag.
     */
    private void flipView()
    {
        mFlipper = (IHViewFlipper) findViewById(ViewIds.widgetflipper);
        if (mFlipper != null)
        {
            if (flipMainView)
                mFlipper.showNext();
            else
                mFlipper.showPrevious();

            // Reads the flag before it is toggled at the end, so true here means the flipper has
            // just moved to the graph face.
            if (flipMainView == true)
            {
                // Reuses data that is still held instead of starting another load.
                if (listData == null) startLoadGraphData();
            }
            else
            {
                if (listData != null)
                {
                    // Clearing and nulling both the data and the plot makes the next flip to the
                    // graph face load fresh values; the old plot view stays in the layout until
                    // setupGraphPreview removes it.
                    listData.clear();
                    listData = null;
                    mySimpleXYPlot = null;
                }
            }

            // Update view.
            flipMainView = !flipMainView;
        }
    }

    /** Custom implementation of menu items.
     */
    private List<DialogItem> getGraphMenuItems()
    {
        // Assumes mDevice is an ADevSensor with a non-null dimension list; getRootMenuItems checks
        // this before calling here.
        List<DialogItem> lRet = new ArrayList<DialogItem>();
        final ADevSensor lADevSensor = (ADevSensor) mDevice;
        int lNbGraphDims = lADevSensor.getGraphDimensions().size();
        // With exactly one dimension, the single item uses the generic graph label instead of the
        // dimension's own name.
        boolean simplifiedMenu = lNbGraphDims > 1 ? false : true;

        for (final GraphDimension iGraphDim : lADevSensor.getGraphDimensions())
        {
            // Final copy of the flag, captured by each anonymous item below.
            final boolean single = simplifiedMenu;
            lRet.add(new IconItem()
            {
                @Override
                public String getName(Context pContext)
                {
                    String lName =
                            single ? pContext.getString(StringIds.menu_graph) : pContext.getString(iGraphDim.getDisplay());
                    // ZIBASE_GRAPH is marked with a suffix only in the multi-dimension list.
                    if (!single && iGraphDim.getGraphType() == GraphDimension.ZIBASE_GRAPH)
                    {
                        lName += " (Zigraph)";
                    }

                    return lName;
                }

                @Override
                public int getIconResource()
                {
                    return DrawableRes.ic_equalizer_black_48dp;
                }

                @Override
                public boolean onClick(IHDevActivity pParentActivity,
                                       View pView)
                {
                    // Opens the graph of this item's own dimension, not the main graph opened by a
                    // plain click.
                    GraphUtils.showGraph(pParentActivity, mDevice, iGraphDim, 0);
                    return true;
                }
            });
        }

        return lRet;
    }

    /**
     * Draws a transparent, borderless plot that fills the graphplace layout, showing listData
     * points from the last pDisplayPeriodInDays days with values converted to the unit of the main
     * graph dimension.
     */
    private void setupGraphPreview(int pDisplayPeriodInDays)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int lUnitType = ((ADevSensor) mDevice).getMainGraphDimension().getDataType();
        Unit lUnit = ((ADevSensor) mDevice).getUnit(lUnitType);
        Date now = new Date();
        RelativeLayout layout = (RelativeLayout) findViewById(ViewIds.graphplace);
        // Without the placeholder layout there is nowhere to draw, so nothing is built.
        if (layout == null) {
            return;
        }
        // The previous plot is removed before the data is checked, so an empty result leaves the
        // area blank rather than stale.
        layout.removeAllViews();

        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textAppearanceSmall, typedValue, true);
        int[] textSizeAttr = new int[]{android.R.attr.textSize};
        TypedArray ta = getContext().obtainStyledAttributes(typedValue.data, textSizeAttr);
        // Falls back to -1 when the theme gives no size, which the division below truncates to 0.
        int textSize = ta.getDimensionPixelSize(0, -1);
        // Shrinks the small text size for the compact preview, e.g. 42 px / 1.6 = 26.25, truncated
        // to 26 px.
        textSize = (int)(((double)textSize) / 1.6d);
        // The TypedArray must be recycled once its value has been read.
        ta.recycle();

        // Initialize our XYPlot reference:
        mySimpleXYPlot = new XYPlot(getContext(), "graph");
        mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getBackgroundPaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);
        // Dotted vertical grid lines: 1 px drawn, 1 px skipped.
        mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setPathEffect( new DashPathEffect(new float[]{1, 1}, 1));
        mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        mySimpleXYPlot.getBorderPaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.setDomainLabel("");
        mySimpleXYPlot.setMarkupEnabled(false);
        mySimpleXYPlot.getGraphWidget().setClippingEnabled(true);
        mySimpleXYPlot.getGraphWidget().setMarginTop(8);
        mySimpleXYPlot.getGraphWidget().setMarginLeft(35);
        mySimpleXYPlot.getGraphWidget().setMarginBottom(22);
        mySimpleXYPlot.getGraphWidget().setMarginRight(22);
        int themeColor = IHUtils.getTextColorPrimary(getContext());

        Paint domainLabelPaint = new Paint();
        // This size is overridden by the computed textSize set a few lines below.
        domainLabelPaint.setTextSize(20);
        domainLabelPaint.setColor(themeColor);
        domainLabelPaint.setSubpixelText(true);
        domainLabelPaint.setAntiAlias(true);
        domainLabelPaint.setTextAlign(Paint.Align.CENTER);
        domainLabelPaint.setTextSize(textSize);

        Paint rangeLabelPaint = new Paint();
        rangeLabelPaint.setColor(themeColor);
        rangeLabelPaint.setSubpixelText(true);
        rangeLabelPaint.setAntiAlias(true);
        rangeLabelPaint.setTextAlign(Paint.Align.RIGHT);
        rangeLabelPaint.setTextSize(textSize);

        mySimpleXYPlot.getGraphWidget().setDomainLabelPaint(domainLabelPaint);
        mySimpleXYPlot.getGraphWidget().setRangeLabelPaint(rangeLabelPaint);
        mySimpleXYPlot.getGraphWidget().setDomainOriginLabelPaint(domainLabelPaint);
        mySimpleXYPlot.getGraphWidget().setRangeOriginLabelPaint(rangeLabelPaint);
        // Anchors the graph area at the top-left corner, and the size set next makes it fill the
        // whole plot.
        mySimpleXYPlot.getGraphWidget().position(0f, XLayoutStyle.ABSOLUTE_FROM_LEFT, 0f, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.LEFT_TOP);

        SizeMetrics lstyle = new SizeMetrics(1f, SizeLayoutType.FILL, 1f, SizeLayoutType.FILL);
        mySimpleXYPlot.getGraphWidget().setSize(lstyle);
        mySimpleXYPlot.setRangeValueFormat(new DecimalFormat("0.0"));
        mySimpleXYPlot.setTitle("");
        // Removing the title, legend and axis label widgets leaves only the graph area; the unit
        // legend is shown in the separate graphlegend TextView instead.
        mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getDomainLabelWidget());
        mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getTitleWidget());
        mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getLegendWidget());
        mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getRangeLabelWidget());

        if (listData != null && !listData.isEmpty())
        {
            xAxisMainMax = now.getTime();
            // The long literals keep the product in long arithmetic, e.g. 2 days gives 172,800,000
            // ms with no int overflow.
            xAxisMainMin = xAxisMainMax - pDisplayPeriodInDays * 60L * 60L * 1000L * 24L;
            // 2 - Get list of events for first "period":
            List<Number> array1Y = new ArrayList<Number>();
            List<Number> array1X = new ArrayList<Number>();
            mySimpleXYPlot.setDomainBoundaries(xAxisMainMin, xAxisMainMax, BoundaryMode.FIXED);

            // Accepts each item either as a key/value entry or as a list whose first two numbers
            // are [x, y]; any other type is skipped.
            for (Object iObject: listData)
            {
                List<Double> lEntry = new ArrayList<>(2);
                if (iObject instanceof Map.Entry) {
                    Map.Entry temp = (Map.Entry) iObject;
                    lEntry.add(0, ((Number) temp.getKey()).doubleValue());
                    lEntry.add(1, ((Number) temp.getValue()).doubleValue());
                } else if (iObject instanceof ArrayList) {
                    ArrayList<Number > temp = (ArrayList) iObject;
                    lEntry.add(0, temp.get(0).doubleValue());
                    lEntry.add(1, temp.get(1).doubleValue());
                } else {
                    continue;
                }

                // Keep only the values >= xAxisMin.
                if (lEntry.get(0) >= xAxisMainMin)
                {
                    array1X.add(lEntry.get(0).longValue());
                    // Y values are converted into the sensor's currently chosen unit before
                    // plotting.
                    array1Y.add(lUnit.convertValue(lEntry.get(1)));
                }
            }

            // Returns with the placeholder left empty and the legend text untouched; nothing is
            // logged in this case.
            if (array1Y.isEmpty())
            {
                return;
            }

            // 3 - Initialize base graph:
            SimpleDateFormat sf = new SimpleDateFormat("EEE dd MMM", Locale.getDefault());
            String lDateName = getContext().getString(StringIds.graph_curperiod_day, sf.format(now));
            // Subdivides the fixed time window evenly, using a count of 4, for the domain ticks.
            mySimpleXYPlot.setDomainStep(XYStepMode.SUBDIVIDE, 4.0d);
            mySimpleXYPlot.setDomainValueFormat(GraphUtils.createTimeFormat());

            SimpleXYSeries lSeries1 = new SimpleXYSeries(array1X, array1Y, lDateName);
            // Arguments: an opaque blue line, a fully transparent point colour so that points are
            // hidden, and a translucent blue fill (alpha 32 of 255) under the curve.
            LineAndPointFormatter lFormatter1 =
                    new LineAndPointFormatter(android.graphics.Color.rgb(0, 100, 200), android.graphics.Color.argb(0, 0, 100, 100),
                            android.graphics.Color.argb(
                                    32, 0, 30, 200),
                            null);

            // Formatter via params:
            Paint lLinePaint = lFormatter1.getLinePaint();
            // Thickens the curve to 2 px; the fill paint keeps a 1 px stroke.
            lLinePaint.setStrokeWidth(2);
            lFormatter1.setLinePaint(lLinePaint);
            Paint lFillPaint = lFormatter1.getFillPaint();
            lFillPaint.setStrokeWidth(1);
            lFormatter1.setFillPaint(lFillPaint);

            // Add series to graph:
            mySimpleXYPlot.addSeries(lSeries1, lFormatter1);

            // Set graph legend:
            TextView lTxLegend = (TextView) findViewById(ViewIds.graphlegend);
            // Legend reads as the unit's display name followed by its value in parentheses, drawn
            // at the same reduced text size.
            lTxLegend.setText(getContext().getString(lUnit.getDisplay()) + " (" + lUnit.getValue() + ")");
            lTxLegend.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // Add the plot to the layout.
            layout.addView(mySimpleXYPlot);
            // The plot is redrawn and its min/max recalculated after the series is added, so the
            // calculated Y bounds below reflect the new data.
            mySimpleXYPlot.redraw();
            mySimpleXYPlot.calculateMinMaxVals();


            // Get min/Max of the calculated range.
            PointF minXY = new PointF(xAxisMainMin.floatValue(), mySimpleXYPlot.getCalculatedMinY().floatValue());
            PointF maxXY = new PointF(xAxisMainMax.floatValue(), mySimpleXYPlot.getCalculatedMaxY().floatValue());
            float rangeMin = minXY.y;

            // With the SHOW_GRAPH_ZERO preference on and all values positive, the range starts at
            // 0. The bounds set next are padded 10% outward: min 20 and max 30 give 18..33, and
            // min -5 and max -1 give -5.5..-0.9.
            if (prefs.getBoolean("SHOW_GRAPH_ZERO", false) && minXY.y > 0f)
                rangeMin = 0f;

            // Give a range adjustment.
            mySimpleXYPlot.setRangeBoundaries(
                    rangeMin < 0d ? rangeMin * 1.1d : rangeMin * 0.9d,
                    maxXY.y < 0d ? maxXY.y * 0.9d : maxXY.y * 1.1d,
                    BoundaryMode.FIXED);
        }
        else
        {
            // Reached when listData is null or empty; the old plot has already been removed above.
            IHUtils.logErrorMessage(TAG, "Error : no data to graph");
        }
    }

    /** Change an icon for this widget.
     *
     * @param pIconId (in/out): icon ID.
     */
    @Override
    public void changeIcons(int pIconId)
    {
        // Nothing is reloaded when iconUnChanged returns true for this ID.
        if (iconUnChanged(pIconId))
            return;

        ImageView lImgIcon = (ImageView) findViewById(ViewIds.sensor_icon);
        if (lImgIcon != null)
        {
            // Loads the dashboard icon resolved for this ID into the sensor icon without a fade-in
            // animation.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(pIconId, 0)).noFade().into(lImgIcon);
        }
    }

    /** Change the icon of this widget from a URI.
     *
     * @param pIcon (in): icon URI.
     * @param pIconId (in): icon ID; the URI is applied only when it is 0.
     */
    @Override
    public void changeIcons(Uri pIcon, int pIconId)
    {
        if (iconUnChanged(pIcon, pIconId))
            return;

        ImageView lImgIcon = (ImageView) findViewById(ViewIds.sensor_icon);
        if (lImgIcon != null)
        {
            // A non-zero ID means this overload leaves the image untouched; with ID 0, a null URI
            // clears the image.
            if (pIconId == 0)
            {
                if (pIcon != null)
                    mIHm.getDashIconsPicassoDownloader().load(pIcon).noFade().into(lImgIcon);
                else
                    lImgIcon.setImageDrawable(null);
            }
        }
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems()
    {
        // Extends the parent's configuration entries rather than replacing them.
        List<DialogItem> lRet = super.getConfigurationMenuItems();

        // Change unit
        lRet.add(new IconItem()
        {
            @Override
            public String getName(Context pContext)
            {
                return pContext.getString(StringIds.menu_confunits);
            }

            @Override
            public int getIconResource()
            {
                return DrawableRes.ic_monetization_on_black_48dp;
            }
            @Override
            public boolean onClick(IHDevActivity pParentActivity, View pView)
            {
                if (mDevice instanceof ADevSensor && mDevice != null)
                {
                    // The clicked view is passed on as the widget whose unit is being changed.
                    UnitChangeDialog ucd = new UnitChangeDialog(pParentActivity, (ADevSensor) mDevice, (IBaseWidget) pView);
                    ucd.show();
                }
                return true;
            }
        });

        return lRet;
    }

    /** By default: add graph menu entry.
     */
    @Override
    public List<DialogItem> getRootMenuItems()
    {
        List<DialogItem> lRet = super.getRootMenuItems();

        if (mDevice instanceof ADevSensor)
        {
            ADevSensor lADevSensor = (ADevSensor) mDevice;
            if (lADevSensor != null && lADevSensor.isGraphable())
            {
                if (lADevSensor.getGraphDimensions() != null && lADevSensor.getGraphDimensions().size() > 0)
                {
                    // With several dimensions the root menu gets one entry that opens a
                    // sub-dialog; with exactly one, its item is added directly under the generic
                    // graph label.
                    if (lADevSensor.getGraphDimensions().size() > 1)
                    {
                        // Sub-dialog:
                        lRet.add(new IconItem()
                        {
                            @Override
                            public String getName(Context pContext)
                            {
                                return pContext.getString(StringIds.menu_graphs_right);
                            }

                            @Override
                            public int getIconResource()
                            {
                                return DrawableRes.ic_insert_chart_black_48dp;
                            }

                            @Override
                            public boolean onClick(IHDevActivity pParentActivity, View pView)
                            {
                                // The child items are built from the widget that was actually
                                // clicked.
                                IHDashSensorWidget lView = (IHDashSensorWidget) pView;

                                List<DialogItem> lChildItems = lView.getGraphMenuItems();
                                DialogItemAdapter lArrayAdapter =
                                        new DialogItemAdapter(pView, pParentActivity, lChildItems);

                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(pParentActivity);
                                builder.setTitle(StringIds.menu_graphs)
                                        .setAdapter(lArrayAdapter, lArrayAdapter);
                                AlertDialog dialog = builder.create();
                                // The popup counter is incremented before showing, and the shared
                                // dismiss listener is attached so closing the dialog goes through
                                // the base widget's handler.
                                dialog.setOnDismissListener(dialogDismissListener);
                                activity.incrementPopups();
                                dialog.show();
                                return true;
                            }
                        });
                    }
                    else
                    {
                        // Add directly to root menu.
                        lRet.addAll(getGraphMenuItems());
                    }
                }
            }
        }

        return lRet;
    }

    @Override
    public void setupWidget()
    {
        // The parent's setup runs first; in the layout editor, the device-dependent setup below is
        // skipped.
        super.setupWidget();

        if (this.isInEditMode())
            return;

        mFlipper = (IHViewFlipper) findViewById(ViewIds.widgetflipper);
        // Register gesture detector.
        if (mFlipper != null && !isDemoMode && mDevice != null && ((ADevSensor) mDevice).isGraphable())
        {
            mGesture = new GestureDetector(getContext(), new GestureDetector.OnGestureListener()
            {
                @Override
                public boolean onDown(MotionEvent e)
                {
                    // Returning false here does not stop later gestures, because the touch
                    // listener below feeds every event to the detector anyway.
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                {
                    IHUtils.logWarn(TAG, "FLING identified !");
                    boolean lRet = false;

                    // Only mostly vertical flings count, e.g. velocityX 200 and velocityY -1500
                    // flips; both directions call the same toggle.
                    if (Math.abs(velocityY) > Math.abs(velocityX))
                    {
                        lRet = true;
                        if (e1.getY() > e2.getY()) // up.
                        {
                            flipView();
                        }
                        else // down
                        {
                            flipView();
                        }
                    }

                    return lRet;
                }

                @Override
                public void onLongPress(MotionEvent e)
                {
                    // Long presses are forwarded to the view's long-click handling so the widget
                    // menus still open.
                    performLongClick();
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
                {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e)
                {
                    return;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    // Taps are turned into clicks, reaching the listener set in the constructor
                    // that opens the main graph.
                    return performClick();
                }

            });

            mGesture.setIsLongpressEnabled(true);
            this.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    mGesture.onTouchEvent(event);
                    // Every touch is consumed here, so clicks reach the widget only through the
                    // detector's callbacks.
                    return true;
                }
            });
        }
    }

    /** Load graph data of the device then set up the graph preview.
     */
    void startLoadGraphData()
    {
        // Shows a reloading message in place of the graph while the data is fetched.
        TextView tx = (TextView) findViewById(ViewIds.graphmsg);
        if (tx != null)
            tx.setText(StringIds.msg_reloadinggraph);

        // Start loading graph data, based on default period & graph dim.
        GregorianCalendar greg = new GregorianCalendar();
        GregorianCalendar reqStart = new GregorianCalendar();
        final Date refDate = greg.getTime();
        reqStart.setTime(refDate);
        // The period in days comes from the device parameter and defaults to 1; a non-numeric
        // value makes parseInt throw NumberFormatException.
        final int nbDays =
                mDevice.getParam("defaultGraphPeriod") != null
                        ? Integer.parseInt(mDevice.getParam("defaultGraphPeriod"))
                        : 1;
        // Requests twice the period, e.g. 3 days asks for 6 days back, while the preview plots
        // only the last 3.
        reqStart.add(Calendar.DAY_OF_YEAR, -2 * nbDays);
        final java.util.Date reqStartDate = reqStart.getTime(); // NOW - (2*nbDays*24*60*60)

        IHAsyncTask lAsyncTask = new IHAsyncTask<Void, Void, List<Map.Entry<Long, Double>>>()
        {
            @Override
            protected List<Map.Entry<Long, Double>> doInBackground(Void... params)
            {
                List<Map.Entry<Long, Double>> list = null;

                try
                {
                    // Load the values of the main graph dimension.
                    int lGraphType = ((ADevSensor) mDevice).getMainGraphDimension().getDataType();
                    // Any failure, including a connector that is not an IGraphableHandler, is
                    // caught, and the task then returns null.
                    list =
                            ((IGraphableHandler) mDevice.getConnector()).getGraphableValues(
                                    mDevice, lGraphType, reqStartDate, refDate);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    IHUtils.logWarn(TAG, "Error getting values");
                }

                return list;
            }

            @Override
            protected void onPostExecute(List<Map.Entry<Long, Double>> result)
            {
                // The result is stored even when empty; because it is non-null, a later flip to
                // the graph does not reload it until flipping back clears it.
                listData = result;

                // exit if error...
                if (listData == null || listData.size() <= 0)
                {
                    TextView tx = (TextView) findViewById(ViewIds.graphmsg);
                    if (tx != null)
                        tx.setText(StringIds.msg_errgraphdata);
                    return;
                }
                // Passes the unmultiplied period, so the preview window is half of the fetched
                // range.
                setupGraphPreview(nbDays);
            }
        };
        // The fields above are written by the task's callback once loading finishes, not by this
        // call.
        lAsyncTask.launch();
    }
}

/*
 * Base for sensor widgets. It adds a units configuration dialog, graph entries in the root menu,
 * and a tap action that opens the main graph. Graphs are offered only when the sensor is graphable
 * and has at least one graph dimension. With one dimension, its item goes straight into the root
 * menu under the generic title. With several, a single root item opens a dialog that lists one
 * item per dimension, built by getGraphMenuItems.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.graph.GraphUtils;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconItem;
import com.galnono.common.menu.SimpleItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base for all GalnoNo sensor widgets.
 */
public abstract class AWidgetSensor extends IHWidget {

    // Context
    Context ctx = null;

    /**
     * Sensor widget ctor.
     * @param context Context
     */
    public AWidgetSensor(Context context) {
        super(context);
        ctx = context;
    }

    /**
     * Sensor widget ctor.
     * @param context Context
     * @param attrs Attributes
     */
    public AWidgetSensor(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }

    /**
     * Get the graph menu items for the widget.
     * @return List of DialogItem for graphs.
     */
    private List<DialogItem> getGraphMenuItems() {
        // Builds one item per graph dimension. The single flag is computed once and copied into a
        // final local so each anonymous item can read it.
        List<DialogItem> md = new ArrayList<>();
        ADevSensor ds = (ADevSensor)mDevice;
        boolean singleGraph = ds.getGraphDimensions().size() <= 1;
        for (final GraphDimension graphDim : ds.getGraphDimensions()) {
            final boolean single = singleGraph;

            md.add(new IconItem() {
                @Override
                public String getName(Context context) {
                    // With several dimensions, each item shows its dimension's display string, and
                    // ZIBASE_GRAPH dimensions also get " (Zigraph)".
                    String mGraphTitle = single ? context.getString(R.StringIds.menu_graph) : context.getString(graphDim.getDisplay());
                    // The ZIBASE_GRAPH suffix is added only when several dimensions are listed.
                    if (!single && graphDim.getGraphType() == GraphDimension.ZIBASE_GRAPH) {
                        mGraphTitle += " (Zigraph)";
                    }
                    return mGraphTitle;
                }
                @Override
                public boolean onClick(IHDevActivity activity, View view) {
                    // Each item opens the graph for its own captured dimension.
                    GraphUtils.showGraph(activity, mDevice, graphDim, 0);
                    return true;
                }
                @Override
                public int getIconResource() {
                    return R.DrawableRes.ic_equalizer_black_48dp;
                }
            });
        }
        return md;
    }

    /**
     * Get a list of the available configuration menu items.
     * @return A List of DialogItem
     */
    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();
        items.add(new SimpleItem() {
            @Override
            public String getName(Context context) {
                return context.getString(R.StringIds.menu_confunits);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                // The clicked view is passed to the dialog as the widget being configured, so it
                // must implement IBaseWidget.
                UnitChangeDialog ucd = new UnitChangeDialog(activity, (ADevSensor)mDevice, (IBaseWidget)view);
                ucd.show();
                return true;
            }
        });
        return items;
    }

    /**
     * Get a list of the available items for the root menu.
     * @return A List of DialogItem
     */
    @Override
    public List<DialogItem> getRootMenuItems() {
        List<DialogItem> items = super.getRootMenuItems();
        if (mDevice instanceof ADevSensor) {
            ADevSensor ds = (ADevSensor)mDevice;
            // All three checks are needed: not graphable, a null dimension list or an empty one
            // each mean no graph entry is added.
            if (ds.isGraphable() && (ds.getGraphDimensions() != null) && (ds.getGraphDimensions().size() > 0)) {
                // More than one dimension gets a submenu; exactly one dimension adds its item
                // directly.
                if (ds.getGraphDimensions().size() > 1) {
                    items.add(new IconItem() {
                        @Override
                        public String getName(Context context) {
                            return context.getString(R.StringIds.menu_graphs_right);
                        }
                        @Override
                        public boolean onClick(IHDevActivity activity, View view) {
                            // The clicked view is cast back to this class to reach its private
                            // item builder, so the entry works only when clicked on an
                            // AWidgetSensor.
                            List<DialogItem> md = ((AWidgetSensor)view).getGraphMenuItems();
                            // The adapter is passed as both the list adapter and the click
                            // listener, so tapping a row runs that item's onClick.
                            DialogItemAdapter dia = new DialogItemAdapter(view, activity, md);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.StringIds.menu_graphs)
                                    .setAdapter(dia, dia);
                            IHUtils.showDialog(builder);
                            return true;
                        }
                        @Override
                        public int getIconResource() {
                            return R.DrawableRes.ic_insert_chart_black_48dp;
                        }
                    });
                } else {
                    items.addAll(getGraphMenuItems());
                }
            }
        }
        return items;
    }

    /**
     * Action handler for when the widget is directly tapped.
     * If the device is graphable, show its main graph.
     */
    @Override
    public void onItemClick(IHDevActivity activity) {
        if (mDevice instanceof ADevSensor) {
            ADevSensor ds = (ADevSensor)mDevice;
            if (ds.isGraphable() && (ds.getGraphDimensions() != null) && (ds.getGraphDimensions().size() > 0)) {
                // Uses the same graph checks as the root menu; a tap on a non-graphable sensor
                // does nothing.
                GraphUtils.showMainGraph(activity,mDevice,0);
            }
        }
    }
    
}

package com.galnono.common.widgets;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.devices.AServiceData;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.graph.GraphUtils;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base for all widgets displaying data.
 */
public abstract class AWidgetData extends IHWidget {

    // Context
    Context ctx = null;

    /**
     * Data widget constructor.
     * @param context Context
     */
    public AWidgetData(Context context) {
        super(context);
        ctx = context;
    }

    /**
     * Data widget constructor.
     * @param context Context
     * @param attrs Attributes
     */
    public AWidgetData(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }

    /**
     * Get the graph menu items for the widget.
     * @return List of DialogItem for graphs.
     */
    private List<DialogItem> getGraphMenuItems() {
        List<DialogItem> md = new ArrayList<>();
        AServiceData ds = (AServiceData)mDevice;
        // With one dimension the item uses the generic graph title instead of the dimension's own
        // name.
        boolean singleGraph = ds.getGraphDimensions().size() <= 1;
        for (final GraphDimension graphDim : ds.getGraphDimensions()) {
            final boolean single = singleGraph;

            md.add(new IconItem() {
                @Override
                public String getName(Context context) {
                    String mGraphTitle = single ? context.getString(R.StringIds.menu_graph) : context.getString(graphDim.getDisplay());
                    // The ZIBASE_GRAPH suffix is added only when several dimensions are listed,
                    // because a single item shows the generic title.
                    if (!single && graphDim.getGraphType() == GraphDimension.ZIBASE_GRAPH) {
                        mGraphTitle += " (Zigraph)";
                    }
                    return mGraphTitle;
                }
                @Override
                public boolean onClick(IHDevActivity activity, View view) {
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
        // Data widgets add no configuration items beyond the base class.
        List<DialogItem> items = super.getConfigurationMenuItems();
        return items;
    }

    /**
     * Get a list of the available items for the root menu.
     * @return A List of DialogItem
     */
    @Override
    public List<DialogItem> getRootMenuItems() {
        List<DialogItem> items = super.getRootMenuItems();
        if (mDevice instanceof AServiceData) {
            AServiceData ds = (AServiceData)mDevice;
            // With several dimensions a single entry opens a dialog of graph items. With exactly
            // one, its item goes straight into the root menu. With none or when not graphable,
            // nothing is added.
            if (ds.isGraphable() && (ds.getGraphDimensions() != null) && (ds.getGraphDimensions().size() > 0)) {
                if (ds.getGraphDimensions().size() > 1) {
                    items.add(new IconItem() {
                        @Override
                        public String getName(Context context) {
                            return context.getString(R.StringIds.menu_graphs_right);
                        }
                        @Override
                        public boolean onClick(IHDevActivity activity, View view) {
                            // The clicked view must be an AWidgetData, since its private graph
                            // list is read through the cast.
                            List<DialogItem> md = ((AWidgetData)view).getGraphMenuItems();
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
        if (mDevice instanceof AServiceData) {
            AServiceData ds = (AServiceData)mDevice;
            // A tap does nothing unless the device is graphable and has at least one dimension.
            if (ds.isGraphable() && (ds.getGraphDimensions() != null) && (ds.getGraphDimensions().size() > 0)) {
                GraphUtils.showMainGraph(activity,mDevice,0);
            }
        }
    }
    
}

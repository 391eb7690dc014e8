/*
 * Abstract dashboard widget base that shows a tracker icon beside a DecoView arc gauge.
 * setupWidget adds two series with a 0–100 range: a light-grey background arc starting full and a
 * foreground arc in the subclass's getSerieColor starting at 0. It keeps the foreground series
 * index in serieIndex and then calls updateWidget, so subclasses can move that arc through gauge
 * and serieIndex. Widgets of this type are not action widgets.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;

public abstract class AWidgetTrackerGaugeDash extends IHDashSensorWidget {

    @SuppressWarnings("unused")
    private static final String TAG = "IH_AWidgetTrackerGaugeDash";

    protected DecoView gauge = null;
    /**
     * Stays -1 until setupWidget adds the foreground series, so subclasses must not use it before
     * that.
     */
    protected int serieIndex = -1;

    public AWidgetTrackerGaugeDash(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    @Override
    public boolean isActionWidget() { return false; }

    @Override
    public void changeIcons(int colored) {
        if (iconUnChanged(colored)) { return; }
        ImageView img = (ImageView) findViewById(R.ViewIds.tracker_icon);
        if (img != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(colored, 0)).noFade().into(img);
        }
    }

    @Override
    public void changeIcons(Uri icon, int json) {
        if (iconUnChanged(icon, json)) { return; }
        ImageView img = (ImageView) findViewById(R.ViewIds.tracker_icon);
        if (img != null && json == 0) {
            if (icon != null) {
                mIHm.getDashIconsPicassoDownloader().load(icon).noFade().into(img);
            } else {
                // A null Uri with json 0 clears the icon instead of leaving the previous one
                // showing.
                img.setImageDrawable(null);
            }
        }
    }

    public abstract int getSerieColor();

    @Override
    public void setupWidget() {
        super.setupWidget();

        //Progress View
        gauge = (DecoView) findViewById(R.ViewIds.dynamicArcView);

        SeriesItem backSeries = new SeriesItem.Builder(Color.argb(255, 218, 218, 218))
                .setRange(0f, 100f, 100f)
                .setInitialVisibility(true)
                .setLineWidth(15f)
                .build();
        // Its initial value of 100 fills the whole 0–100 arc.
        gauge.addSeries(backSeries);

        SeriesItem series1 = new SeriesItem.Builder(getSerieColor())
                .setRange(0f, 100f, 0f)
                .setLineWidth(15f)
                .build();

        serieIndex = gauge.addSeries(series1);

        // Runs after both series exist, so updateWidget can rely on gauge and serieIndex.
        updateWidget();
    }
}

/*
 * Lets the user choose a dashboard widget's icon from the built-in sets shown in a grid, open the
 * custom image selector, reset the icon, or toggle icon inversion. iconKeys holds the sorted keys
 * of IHMain.defaultDashIcons, and both the grid adapter and the click handler index into it by
 * position, so cell N maps to the N-th smallest key. Changes are written through the
 * DashboardActivity and then the dialog closes; reset and invert also call notifyDataChanged on
 * the activity.
 */
package com.galnono.common.conf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.widgets.ICustomizableIcon;
import com.galnono.common.widgets.IHDashWidget;

import java.util.ArrayList;
import java.util.Collections;

public class DashIconChooserDialog extends PopupDialog
{
    private static final String TAG = "IH_DashIconChooserDialog";
    private IHDashWidget widget = null;
    /**
     * Copied from the key set and sorted once in the constructor, so the grid order does not
     * depend on the map's iteration order.
     */
    private ArrayList<Integer> iconKeys;

    public DashIconChooserDialog(DashboardActivity activ, IHDashWidget obj)
    {
        super(activ);
        widget = obj;
        iconKeys = new ArrayList<>(IHMain.defaultDashIcons.keySet());
        Collections.sort(iconKeys);
    }

    /**
     * Reverse lookup that returns the first key whose state 0 drawable equals resId, or 0 when
     * none matches, so 0 is also the not-found result. It walks the unsorted key set, so when two
     * keys share a state 0 drawable, which key is returned depends on the map's iteration order.
     */
    public static int getIconIdxFromResource(int resId)
    {
        for (Integer iconidx : IHMain.defaultDashIcons.keySet())
        {
            if (IHMain.dashIcon(iconidx, 0) == resId)
            {
                return iconidx;
            }
        }
        return 0;
    }


    public void onCreate(Bundle savedInstanceState)
    {
        this.setIcon(R.drawable.ic_image_black_48dp);
        // The dialog is not cancelable, so it only closes through a button, a grid click or the
        // invert checkbox.
        this.setCancelable(false);
        this.setTitle(R.string.menu_chooseicon);
        this.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.close), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                System.gc();
            }
        });

        // Starts CustomIconSelectorActivity for this widget with request code 1761 from the
        // hosting activity, so that activity receives the result; this button does not dismiss the
        // dialog itself.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.button_pickgallery), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                IHUtils.logDebug(TAG, "Starting custom image icon chooser");
                Intent intent = new Intent(activity, CustomIconSelectorActivity.class);
                intent.putExtra("widgetId", widget.getDashWidgetId());
                activity.startActivityForResult(intent, 1761);
            }
        });

        // Stores icon -1 and clears inversion on this widget's definition, then tells the activity
        // its data changed before closing.
        this.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(R.string.menu_reset), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                ((DashboardActivity)activity).setWidgetIconRes(widget.getDashWidgetDef(), -1);
                ((DashboardActivity)activity).setWidgetInvertIcon(widget.getDashWidgetDef(), false);
                activity.notifyDataChanged();
                dialog.dismiss();
                System.gc();
                AnalyticsTracker.getInstance().trackWidgetIcon("reset");
            }
        });

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_iconchooser, null);
        int padding = (int)IHUtils.dpToPixels(10, getContext());
        this.setView(layout, padding, padding, padding, 0);

        // findViewById for the grid and checkbox only finds them after the superclass has built
        // the dialog from the view set above.
        super.onCreate(savedInstanceState);
        
        GridView grid = (GridView)this.findViewById(R.id.gridview);
        grid.setAdapter(new IconChooserAdapter(activity));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // For a widget that does not implement ICustomizableIcon, the click only closes
                // the dialog and nothing is applied or saved, though analytics still records
                // "builtin".
                if (widget instanceof ICustomizableIcon)
                {
                    ((ICustomizableIcon)widget).changeIcons(iconKeys.get(position));
                    ((DashboardActivity)activity).setWidgetIconRes(widget.getDashWidgetDef(), iconKeys.get(position));
                }
                dismiss();
                AnalyticsTracker.getInstance().trackWidgetIcon("builtin");
            }
        });

        CheckBox cbInvert = (CheckBox)this.findViewById(R.id.checkbox_inverticons);
        // The current state is set before the listener is attached, so this setChecked call does
        // not save anything or close the dialog.
        cbInvert.setChecked(widget.getDashWidgetDef().invertIcon);
        cbInvert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                ((DashboardActivity)activity).setWidgetInvertIcon(widget.getDashWidgetDef(), b);
                activity.notifyDataChanged();
                // Every toggle saves at once and closes the dialog, so the user changes inversion
                // one click at a time.
                dismiss();
                System.gc();
            }
        });
    }


    /**
     * Grid adapter that shows each built-in icon set as a flipper cycling through that set's
     * distinct state images.
     */
    public class IconChooserAdapter extends BaseAdapter
    {
        private Context mContext;

        public IconChooserAdapter(Context c)
        {
            mContext = c;
        }
        
        /**
         * Matches the length of iconKeys as long as the map has not changed since the dialog was
         * constructed.
         */
        public int getCount()
        {
            return IHMain.defaultDashIcons.keySet().size();
        }
        
        /**
         * Items and ids are unused because the click handler works from the position alone.
         */
        public Object getItem(int position)
        {
            return null;
        }
        
        public long getItemId(int position)
        {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            IHViewFlipper flipper;
            // A recycled flipper is reused, and its old images are removed below before new ones
            // are added.
            if (convertView == null)
            {
                flipper = new IHViewFlipper(mContext);
                flipper.setLayoutParams(new AbsListView.LayoutParams((int)mContext.getResources().getDimension(R.dimen.griditem_width), 
                           (int)mContext.getResources().getDimension(R.dimen.griditem_height)));
                flipper.setPadding(8, 8, 8, 8);
                // Each flipper shows the next state image every 1000 milliseconds.
                flipper.setFlipInterval(1000);
            }
            else
            {
                flipper = (IHViewFlipper)convertView;
            }
            flipper.removeAllViews();

            // Adds one image for each change of drawable across states 0, 1 and 2. For example A,
            // A, B gives two images, A, B, A gives three, and three identical states give one.
            int lastres = 0;
            int iconidx = iconKeys.get(position);
            for (int idx = 0; idx < 3; idx++)
            {
                int resid = IHMain.dashIcon(iconidx, idx);
                if (lastres != resid)
                {
                    ImageView imageView = new ImageView(mContext);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Each drawable is loaded at the default density rather than the screen
                    // density.
                    imageView.setImageDrawable(mContext.getResources().getDrawableForDensity(resid, DisplayMetrics.DENSITY_DEFAULT));
                    flipper.addView(imageView);
                    lastres = resid;
                }
            }
            flipper.startFlipping();
            return flipper;
        }
    }
}

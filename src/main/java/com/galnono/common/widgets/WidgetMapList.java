/*
 * Base for map list rows. setupWidget sets the device name, runs updateWidget, wires the optional
 * webpage button to the subclass's openMapPage, and calls the parent's setupWidget last.
 * updateWidget refreshes through the parent and then updates UI elements and unknown-status
 * handling. The row icon comes from a list-icon index, a bitmap for index 0, or a URL loaded with
 * Picasso scaled to computeHeight.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.menu.DialogItem;

import java.util.List;

public abstract class WidgetMapList extends IHWidget {

	private static final String TAG = "IH_WidgetMapList";
    /**
     * Subclasses declare a field with the same name, which hides this one instead of sharing it.
     */
    protected boolean valueToUse = false;
    
    /**
     * Package-private, so implementations have to be in this package.
     */
    abstract void openMapPage();
    
    @Override
    public void changeIcons(int iconIdx) {
        ((ImageView)findViewById(ResourceIds.ViewIds.device_icon)).setImageResource(IHMain.listIcon(iconIdx, 0));
    }

	@Override
	public void changeIcons(Bitmap bitmap, int idx) {
        // Only index 0 is applied; bitmaps for other indexes are dropped.
        if(idx == 0)
            ((ImageView)findViewById(ResourceIds.ViewIds.device_icon)).setImageBitmap(bitmap);
	}

	@Override
	public void changeIcons(String url) {
    	ImageView iconView = (ImageView)findViewById(ResourceIds.ViewIds.device_icon);
    	
    	// A width of 0 keeps the aspect ratio while Picasso scales the image to computeHeight.
    	Picasso.with(getContext())
    	 .load(url)
    	 .resize(0, computeHeight())
    	 .into(iconView);
	}
    
	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		// Adds no items of its own; the menu is exactly the parent's.
		return(super.getConfigurationMenuItems());	
	}
	
	@Override
	protected int getDefaultIconIdx() {
		return this.mIHm.mCurIcons.DEV_MAP.list;
	}

	public WidgetMapList(Context context)
    {
        super(context);
    }

    public WidgetMapList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setupWidget() {
    	((TextView)findViewById(ResourceIds.ViewIds.device_name)).setText(mDevice.getName());
		// Fills the status once before the button is wired and before the parent's setup runs.
		this.updateWidget();
    	
    	Button button = (Button)findViewById(ResourceIds.ViewIds.webpage_button);
    	// The button is optional in the layout; without it the row offers no way to open the map.
    	if (button != null) {
	        button.setOnClickListener(new Button.OnClickListener() {
	            @Override
	            public void onClick(View view) {
                    // Any failure in openMapPage, including a wrong device cast, is logged as a
                    // warning and shown as a toast instead of propagating.
                    try {
                        openMapPage();
                    } catch (Exception ex) {
                        IHUtils.logWarnWithError(TAG, "Could not open map page", ex);
                        Toast.makeText(getContext(), "Error to open the map page", Toast.LENGTH_LONG).show();
                    }
	            }
	        });
    	}
    	// Called last, after the name, status and button are in place.
    	super.setupWidget();
    }
    
    @Override
    public void updateWidget() {
        super.updateWidget();

        this.updateUIElements();
        
        this.handleUnknownStatus();
    }
}

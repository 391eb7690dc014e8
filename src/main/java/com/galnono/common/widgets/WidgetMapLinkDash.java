/*
 * Base for dashboard tiles that open a map screen. setupWidget makes the whole tile tappable,
 * passes the tap through askConfirmationIfNeeded, then records the action and calls the subclass's
 * openMapPage; any exception becomes a logged error and a toast. Icons load through the shared
 * dash-icon Picasso downloader, and a reload is skipped when iconUnChanged reports the same icon.
 * The default icon is chosen from a custom image name, then a custom URL, then the theme's map
 * dashboard icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;

public abstract class WidgetMapLinkDash extends IHDashDeviceWidget 
									     implements ICustomizableActionText,
									     			ICustomizableIcon { 
	private static final String TAG = "IH_WidgetMapDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_map_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_maplink_dash_desc;
    
	public WidgetMapLinkDash(Context context) {
		// Passes null attributes to the two-argument constructor.
		this(context, null);
	}

	public WidgetMapLinkDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isActionWidget() {
		return true;
	}

	/**
	 * Package-private, so the subclasses that implement it have to be in this package.
	 */
	abstract void openMapPage();
	
    @Override
    public void setupWidget() {
    	super.setupWidget();
    	
    	final TextView tv = (TextView)findViewById(ResourceIds.ViewIds.goto_text);
    	final ImageView ivOpen = (ImageView)findViewById(ResourceIds.ViewIds.icon);

    	// In demo mode, or when the layout lacks the label or the icon, the tile gets no click
    	// listener and the "action-text" parameter is not applied.
    	if (this.isDemoMode() || tv == null || ivOpen == null)
    		return;
    	
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	askConfirmationIfNeeded(new IDashAction() {
            		@Override
            		public void performAction() {
            			trackWidgetAction();
            			// Catches any exception from openMapPage, such as a failed device cast or
            			// ActivityNotFoundException from startActivity, so a failed tap does not
            			// crash the dashboard.
            			try {
            		        openMapPage();
            			} catch (Exception ex) {
                            IHUtils.logError(TAG, "Could not start map", ex);
                            // The inherited activity field is used as the toast context.
                            Toast.makeText(activity, ResourceIds.StringIds.error_launchthirdapp, Toast.LENGTH_LONG).show();
            			}
                    }

                    @Override
                    public void cancelAction() { }
				});
            }
        });
    	
        // The label parameter is applied after the listener is set; subclasses that call setText
        // after this may overwrite it with the device name.
        if (mParams.get("action-text") != null)
            this.changeActionText(mParams.get("action-text"));        
    }
    
    @Override
    public void updateWidget() {
    	super.updateWidget();
    }
    
	@Override
	public void changeIcons(int iconRes) {
		// Returns early when the same resource is already shown, which avoids reloading the image
		// on every refresh.
		if (this.iconUnChanged(iconRes))
			return;
		
    	ImageView iv = (ImageView)findViewById(ResourceIds.ViewIds.icon);
    	if (iv != null)
            mIHm.getDashIconsPicassoDownloader()
                    .load(IHMain.dashIcon(iconRes, 0))
                    .noFade()
                    .into(iv);
	}

	@Override
	public void changeIcons(Uri uri, int idx) {
		if (this.iconUnChanged(uri, idx))
			return;
		
		ImageView iv = (ImageView)findViewById(ResourceIds.ViewIds.icon);
		// Only index 0 targets this tile's single icon; other indexes and a missing view are
		// ignored.
		if (iv != null && idx == 0) {
			mIHm.getDashIconsPicassoDownloader()
				.load(uri)
				.noFade()
				.into(iv);
		}
	}

	@Override
	public void changeActionText(String text) {
		TextView tv = (TextView)findViewById(ResourceIds.ViewIds.goto_text);
		if (tv != null && text != null)
			tv.setText(text);
	}

	@Override
	public void changeActionTextDefault() {
	}

	@Override
	public void changeIconDefault() {
        // Priority order: a custom image name wins over a custom URL, and the theme's map
        // dashboard icon is used only when neither is set.
        if (customDefaultIconImage() != null) {
        	changeIcons(IHUtils.iconUriForName(this.getContext(), customDefaultIconImage()), 0);
        }
        else if (customDefaultIconUrl() != null) {
    		changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        }
        else {
        	changeIcons(mIHm.mCurIcons.DEV_MAP.dash);
        }
	}
}

/*
 * Dashboard action widget that opens a camera's link URL in whichever app handles it, after any
 * confirmation the base widget asks for. setupWidget attaches the click handler and the stored
 * action text only outside demo mode, and only when both the text view and the icon view exist.
 * The icon methods load either a given URI or a theme icon code into the icon view through the
 * dashboard icon Picasso instance, and they skip the work when iconUnChanged reports no change.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCameraLink;

public class WidgetCameraLinkDash extends IHDashDeviceWidget implements ICustomizableActionText, ICustomizableIcon {
    private static final String TAG = "IH_WidgetCameraLinkDash";

    // static int
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_cameralink_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_cameralink_dash_desc;

    // Constructor
    public WidgetCameraLinkDash(Context context) {
        this(context, null);
    }

    public WidgetCameraLinkDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ACTIONS
    @Override
    public boolean isActionWidget() { return true; }
    
    private void showCamera() {
        // A null URL does nothing; otherwise an ACTION_VIEW intent lets the system pick the app,
        // and a missing handler surfaces as an exception that the caller catches.
        String url = ((DevCameraLink)mDevice).getLinkURL();
        if (url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        }
    }
    
    @Override
    public void setupWidget() {
        super.setupWidget();
        
        TextView txt = (TextView) findViewById(ResourceIds.ViewIds.goto_text);
        ImageView img = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        
        if (!isDemoMode() && txt != null && img != null) {
            // The whole widget is the click target; the action runs only if
            // askConfirmationIfNeeded calls performAction.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View unused) {
                    askConfirmationIfNeeded(new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            // Any exception from parsing the URL or launching the app is logged
                            // and shown as a toast rather than passed on.
                            try {
                                showCamera();
                            } catch (Exception e) {
                                IHUtils.logError(TAG, "Could not start third party cam app", e);
                                Toast.makeText(activity, ResourceIds.StringIds.error_launchthirdapp, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void cancelAction() {
                        }
                    });
                }
            });

            // A stored "action-text" param replaces the default label.
            if (mParams.get("action-text") != null)
                changeActionText(mParams.get("action-text"));
        }
    }

    @Override
    public void updateWidget() {
    	super.updateWidget();
	}

    // ------ CUSTOM TEXT

    @Override
    public void changeActionText(String newActionText) {
        TextView txt = (TextView) findViewById(ResourceIds.ViewIds.goto_text);
        // Null text or a missing view leaves the label unchanged.
        if (txt != null && newActionText != null)
            txt.setText(newActionText);
    }

    @Override
    public void changeActionTextDefault() {
    }

    // ------ CUSTOM ICONS

    @Override
    public void changeIcons(Uri uri, int overlayIdx) {
        // Returns early when the icon matches what is already applied; only overlay index 0 is
        // loaded into the single icon view, and other indexes are ignored.
        if (iconUnChanged(uri, overlayIdx))
            return;

        ImageView imgView = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        if (imgView != null && overlayIdx == 0) {
            mIHm.getDashIconsPicassoDownloader()
                    .load(uri)
                    .noFade()
                    .into(imgView);
        }
    }

    @Override
    public void changeIcons(int defaultCode) {
        // Loads the dash icon for the code with overlay 0.
        if (iconUnChanged(defaultCode))
            return;

        ImageView imgView = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        if (imgView != null) {
            mIHm.getDashIconsPicassoDownloader()
                .load(IHMain.dashIcon(defaultCode, 0))
                .noFade()
                .into(imgView);
        }
    }

    /**
     * Order of choice: a custom icon image name, then a custom icon URL, then the theme's camera
     * dash icon.
     */
    @Override
    public void changeIconDefault() {
        // Custom or default
        if (customDefaultIconImage() != null)
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        else if (customDefaultIconUrl() != null)
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        else
            changeIcons(mIHm.mCurIcons.DEV_CAMERA.dash);
    }

}

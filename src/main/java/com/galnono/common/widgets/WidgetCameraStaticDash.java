/*
 * Dashboard action widget that shows a camera as a static icon with no live image. Tapping the
 * icon asks for confirmation with the device name and then opens the camera screen built by
 * CameraHelper. Long-pressing it marks this widget as dragged on the DashboardActivity and opens
 * its popup menu. Edit mode makes the icon non-clickable, and the icon methods load a URI or a
 * theme icon code into the icon view through the dashboard icon Picasso instance.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.camera.CameraHelper;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;

public class WidgetCameraStaticDash extends IHDashDeviceWidget implements ICustomizableIcon {
    // static int
	public static int WIDGET_LAYOUTRESOURCE =  ResourceIds.LayoutIds.widget_camerastatic_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_camerastatic_dash_desc;
	
	// C-tor
	public WidgetCameraStaticDash(Context context) {
        this(context, null);
	}

	public WidgetCameraStaticDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean validateDevice(IHDevice device) {
		// Only DevCamera devices are accepted, which matches the cast in setupWidget.
		return (device instanceof DevCamera);
	}
	
	// View construction

	@Override
	public boolean isActionWidget() {
		return true;
	}

	@Override
	public void updateWidget() {
		super.updateWidget();
	}
	
	@Override
	public void enterEditMode(OnTouchListener onTouchListener) {
		// Disabling click and long-click on the icon keeps taps from opening the camera or the
		// popup menu while editing.
		ImageView imgView = (ImageView)findViewById(ResourceIds.ViewIds.icon);
		if (imgView != null) {
            imgView.setClickable(false);
            imgView.setLongClickable(false);
        }

		super.enterEditMode(onTouchListener);
	}

    // ACTIONS

    @Override
    public void setupWidget() {
        super.setupWidget();
        final DevCamera cam = (DevCamera) mDevice;

        ImageView imgView = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        // No listeners are attached in demo mode or when the icon view is missing.
        if (!isDemoMode() && imgView != null) {
            imgView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View unused) {
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                            public void performAction() {
                                Intent intent = CameraHelper.createCameraIntent(activity, cam);
                                // A null intent means nothing is launched and the action is not
                                // tracked.
                                if (intent != null) {
                                    trackWidgetAction();
                                    activity.startActivity(intent);
                                }
                            }

                            public void cancelAction() {
                            }
                        });
                    }
                }
            );

            imgView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DashboardActivity act = (DashboardActivity) activity;
                    // The activity's draggedWidget is pointed at this widget before showPopupMenu
                    // runs; the cast requires the host to be a DashboardActivity.
                    act.draggedWidget = WidgetCameraStaticDash.this;
                    showPopupMenu();
                    return true;
                }
            });
        }
    }

    // ------ CUSTOM ICONS

    @Override
    public void changeIcons(Uri uri, int overlayIdx) {
        if (iconUnChanged(uri, overlayIdx))
            return;

        ImageView imgView = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        // Only overlay 0 is loaded; other overlay indexes and unchanged icons are ignored.
        if (imgView != null && overlayIdx == 0) {
            mIHm.getDashIconsPicassoDownloader()
                    .load(uri)
                    .noFade()
                    .into(imgView);
        }
    }

    @Override
    public void changeIcons(int defaultCode) {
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

    @Override
    public void changeIconDefault() {
        // Unlike the link widget, no custom default icon is checked; the theme's camera dash icon
        // is always used.
        changeIcons(mIHm.mCurIcons.DEV_CAMERA.dash);
    }

	
}

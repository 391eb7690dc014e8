/*
 * List-row widget for a DevCameraZiBase that shows the device name and a button that opens the
 * intent built by CameraHelper.createZibaseIntent. When no intent is returned, showCameraIssue
 * receives the button's context cast to Activity. The views are wired before the base setupWidget
 * runs, and updateWidget does nothing.
 */
package com.galnono.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.camera.CameraHelper;
import com.galnono.common.devices.DevCameraZiBase;

public class WidgetCameraZibaseList extends AWidgetCamera {
    public WidgetCameraZibaseList(Context context) {
        super(context);
    }

    public WidgetCameraZibaseList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_CAMERA.list;
	}

	@Override
	public void updateWidget() {
		
	}
	
	// ACTIONS

    @Override
    public void setupWidget() {
        // Setup name
        TextView txtName = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        // Both views must exist, since their lookups are used without null checks.
        txtName.setText(mDevice.getName());

        // Setup command
        Button viewCamButton = (Button) findViewById(ResourceIds.ViewIds.camview_button);
        viewCamButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View vb) {
                        Context context = vb.getContext();
                        Intent intent = CameraHelper.createZibaseIntent(context, (DevCameraZiBase) mDevice);
                        if (intent != null) {
                            context.startActivity(intent);
                        }
                        else {
                            // The cast requires the widget to live inside an Activity context.
                            CameraHelper.showCameraIssue((Activity)context, false);
                        }
                    }
                }
        );

        super.setupWidget();
    }

}

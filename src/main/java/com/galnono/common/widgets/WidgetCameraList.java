/*
 * List-row widget for a DevCamera that shows the device name and a button that opens the camera
 * screen built by CameraHelper. If no intent can be built, CameraHelper.showCameraIssue is called
 * with the application's current IHDevActivity instead. The views are wired before the base
 * setupWidget runs.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.camera.CameraHelper;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevCamera;

/**
 * WidgetCameraList
 * Widget for Cameras (List)
 */
public class WidgetCameraList extends AWidgetCamera {
	public WidgetCameraList(Context context) {
        super(context);
    }

    public WidgetCameraList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_CAMERA.list;
	}

	@Override
	public void updateWidget() {
        super.updateWidget();
	}
	
	// ACTIONS

    @Override
	public void setupWidget() {
        // Setup name
        TextView txtName = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        // Both views are required, since their lookups are not null-checked.
        txtName.setText(mDevice.getName());

        // Setup command
        Button viewCamButton = (Button) findViewById(ResourceIds.ViewIds.camview_button);
        viewCamButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View vb) {
                        // The clicked button's context starts the activity, and its application
                        // context must be GalnoNoApplication for the fallback path.
                        Context context = vb.getContext();
                        Intent intent = CameraHelper.createCameraIntent(context, (DevCamera) mDevice);
                        if (intent != null) {
                            context.startActivity(intent);
                        }
                        else {
                            CameraHelper.showCameraIssue(((GalnoNoApplication)context.getApplicationContext()).getIhMain().getCurrentIHDevActivity(), false);
                        }
                    }
                }
        );

        super.setupWidget();
	}

}

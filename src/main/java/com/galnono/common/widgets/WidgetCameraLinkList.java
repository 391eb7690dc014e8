/*
 * List-row widget for a camera link device that shows the device name and a button that opens the
 * device's link URL with an ACTION_VIEW intent. A launch failure is reported with a toast. The
 * name and the button are set up before the base setupWidget runs, and updateWidget does nothing.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevCameraLink;

/**
 * WidgetCameraLinkList
 * Widget for Cameras (List)
 */
public class WidgetCameraLinkList extends AWidgetCamera {
	private static final String TAG = "IH_WidgetCameraLinkList";
	
	public WidgetCameraLinkList(Context context) {
        super(context);
    }

    public WidgetCameraLinkList(Context context, AttributeSet attrs) {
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

    private void showCamera() {
        // Starts the activity from the widget's context; a null URL does nothing.
        String url = ((DevCameraLink)mDevice).getLinkURL();
        if (url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            getContext().startActivity(i);
        }
    }

    @Override
	public void setupWidget() {
        // Setup name
        TextView txtName = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        // device_name and camview_button must exist in the layout, since both lookups are used
        // without null checks.
        txtName.setText(mDevice.getName());

        // Setup command
        Button viewCamButton = (Button) findViewById(ResourceIds.ViewIds.camview_button);
        viewCamButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View unused) {
                        // Exceptions from launching, such as no app for the URL, are logged as
                        // warnings and shown as a toast.
                        try {
                            showCamera();
                        }
                        catch (Exception e) {
                            IHUtils.logWarnWithError(TAG, "Could not start cam app", e);
                            Toast.makeText(getContext(), ResourceIds.StringIds.error_launchthirdapp, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );

        super.setupWidget();
	}
}

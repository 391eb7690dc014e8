/*
 * Tells the host app what this extension offers and needs: its configuration activity, name, icons
 * and key, control API 2, sensor API 1, and no notification or widget API. The control handles the
 * back button itself, and the accelerometer is the only sensor accepted. A display is accepted
 * only when its pixel size equals IHListControl's supported width and height.
 */
package com.galnono.common.smartwatch;

import android.content.ContentValues;
import android.content.Context;

import com.galnono.common.R;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensor;

public class IHRegistrationInformation extends RegistrationInformation {
	final Context mContext;

	protected IHRegistrationInformation(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context == null");
		}
		mContext = context;
	}

	@Override
	public boolean controlInterceptsBackButton() {
		return true;
	}

	@Override
	public ContentValues getExtensionRegistrationConfiguration() {
		String iconSmall = ExtensionUtils.getUriString(mContext, R.DrawableRes.ic_launcher);
		String extensionIcon = ExtensionUtils.getUriString(mContext, R.DrawableRes.extension_icon);
		String extensionIcon48 = ExtensionUtils.getUriString(mContext, R.DrawableRes.extension_icon48);

		ContentValues values = new ContentValues();
		values.put("configurationActivity", IHSmartwatchPreferenceActivity.class
				.getName());
		values.put("configurationText",
				mContext.getString(R.StringIds.menu_configuration));
		values.put("name",
				mContext.getString(R.StringIds.app_name));
		values.put("extension_key", "com.galnono.smartwatchext.key");
		values.put("iconLargeUri", iconSmall);
		values.put("extensionIconUri", extensionIcon);
		values.put("extension48PxIconUri", extensionIcon48);
		values.put("notificationApiVersion", getRequiredNotificationApiVersion());
		values.put("packageName", mContext.getPackageName());
		return values;
	}

	@Override
	public int getRequiredControlApiVersion() {
		return 2;
	}

	@Override
	public int getRequiredNotificationApiVersion() {
		return RegistrationInformation.API_NOT_REQUIRED;
	}

	@Override
	public int getRequiredSensorApiVersion() {
		return 1;
	}

	@Override
	public int getRequiredWidgetApiVersion() {
		return RegistrationInformation.API_NOT_REQUIRED;
	}

	@Override
	public boolean isDisplaySizeSupported(int width, int height) {
		// Both sides must match exactly; a display one pixel off in either is rejected.
		return width == IHListControl.getSupportedControlWidth(mContext)
		    && height == IHListControl.getSupportedControlHeight(mContext);
	}

	@Override
	public boolean isSensorSupported(AccessorySensor sensor) {
		// Matched by the sensor type's name, compared case-sensitively.
		if ("Accelerometer".equals(sensor.getType().getName())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isSupportedControlAvailable(Context context,
		HostApplicationInfo hostInfo) {
		// Both availability checks need a supported sensor and a supported control, so a host
		// lacking either counts as supporting neither.
		return super.isSupportedSensorAvailable(context, hostInfo)
			&& super.isSupportedControlAvailable(context, hostInfo);
	}

	@Override
	public boolean isSupportedSensorAvailable(Context context,
		HostApplicationInfo hostInfo) {
		return super.isSupportedSensorAvailable(context, hostInfo)
			&& super.isSupportedControlAvailable(context, hostInfo);
	}
}

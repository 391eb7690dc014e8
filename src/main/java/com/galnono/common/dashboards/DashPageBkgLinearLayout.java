/*
 * A linear layout that is also a Picasso target, so an image load can be aimed at it directly. A
 * loaded bitmap becomes its background, a failure is only logged, and nothing changes while
 * loading.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.galnono.common.IHUtils;

public class DashPageBkgLinearLayout extends LinearLayout implements com.squareup.picasso.Target {

	public DashPageBkgLinearLayout(Context ctx, AttributeSet attr) {
		super(ctx, attr);
	}

	@Override
	public void onBitmapFailed(Drawable arg0) {
		IHUtils.logErrorMessage("IH_DashPageBkg", "Error loading bg bitmap");
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		IHUtils.logDebug("IH_DashPageBkg", "Background bitmap loaded ! " + from.name());
		// Wraps the bitmap with the view's resources so it matches the screen density; this
		// replaces any earlier background.
		setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
	}

	@Override
	public void onPrepareLoad(Drawable arg0) {}

}

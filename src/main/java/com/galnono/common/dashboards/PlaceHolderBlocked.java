/*
 * A locked dashboard slot that fills its parent and, when tapped, shows the lite-version limit
 * dialog for page types. Theme styling is applied once the view is attached to a window, reading
 * the theme through the application object rather than an activity. Every child is laid out to
 * cover the whole frame.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.LiteLimitDialog;

/**
 * Locked widget.
 *
 */
public class PlaceHolderBlocked extends FrameLayout {

	/**
	 * Constructor.
	 * @param context Context.
	 * @param attrs Xml attributes.
	 */
	public PlaceHolderBlocked(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Widget stuff
		setTag("spacer");
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// Show the lite version limit dialog when user clicks
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				new LiteLimitDialog(getContext(), StringIds.liteversion_pagetype).show();
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			Context context = getContext();

			GalnoNoApplication application = 
					(GalnoNoApplication) context.getApplicationContext();

			// Layout background
			View iconView = findViewById(ViewIds.device_icon);
			int padding = (int)IHUtils.dipToPixels(getContext(), 5f);
			// isInEditMode is always false inside this branch, so the non-editing border resource
			// is requested; a value of zero or less falls back to white.
			int resid = application.getIhMain().mCurTheme.getBorderRes(isInEditMode());
			if (resid > 0) {iconView.setBackgroundResource(resid);} 
			else			{iconView.setBackgroundColor(0xFFFFFFFF);}
			iconView.setPadding(padding, padding, padding, padding);
			findViewById(ViewIds.card_shadow_layout)
			.setVisibility((application.getIhMain().mCurTheme.isCardStyle()) ? View.VISIBLE : View.GONE);
		}

	}


	@Override
	protected void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
		// Every child fills the whole frame
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			// Children get the frame's own size at origin 0,0, and their layout params and margins
			// are ignored. For example, a frame with left 10 and right 110 gives each child a
			// width of 100.
			child.layout(0, 0, right - left, bottom - top);
		}
	}

}

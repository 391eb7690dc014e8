/*
 * An empty dashboard slot that fills its parent, inflates a spacer layout and styles its frame
 * from the current theme. In demo mode or the layout editor it uses a plain round border instead.
 * Tapping it while configuration is not locked opens the add-widget dialog for the slot named by
 * the parent's tag. Demo mode is read once in the constructor, so calling setDemoMode afterwards
 * does not restyle the view.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.LockPrefs;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.DashboardActivity;

/**
 * Spacer widget.
 *
 */
public class PlaceHolder extends FrameLayout {
	
	/** Used to retrieve theme status and managing dashboard. */
	private DashboardActivity dashboardActivity;
	
	/** Demo mode ? */
	private boolean demoMode = false;

	/**
	 * Constructor.
	 * @param context Context.
	 * @param attrs Xml attributes.
	 */
	public PlaceHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Attach to the dashboard activity
		if (!isInEditMode()) {
			// Outside the layout editor the context must be the DashboardActivity, or the cast
			// fails.
			dashboardActivity = (DashboardActivity)context;
			// The activity's pendingRefresh flag sets demo mode, and it has to be read here,
			// before the styling below uses it.
			setDemoMode(dashboardActivity.pendingRefresh);
		}

		// Prepare view
		setTag("spacer");
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		View thisWidget = LayoutInflater.from(context).inflate(LayoutIds.placeholder_dash_widget, null);
		addView(thisWidget);

		// Layout background
		View iconView = thisWidget.findViewById(ViewIds.dashwidget_bg);
		int padding = (int)IHUtils.dipToPixels(getContext(), 5f);
		if (demoMode || isInEditMode()) {
			iconView.setBackgroundResource(DrawableRes.round_border);
		}
		else {
			// The border resource depends on whether the dashboard is being edited. A value of
			// zero or less means there is no resource, so a white background is used.
			int resid = dashboardActivity.mIHm.mCurTheme.getBorderRes(dashboardActivity.isEditing());
			if (resid > 0) {iconView.setBackgroundResource(resid);} 
			else			{iconView.setBackgroundColor(0xFFFFFFFF);}
		}
		iconView.setPadding(padding, padding, padding, padding);
		// The card shadow shows only for a card-style theme outside demo mode and the editor.
		thisWidget.findViewById(ViewIds.card_shadow_layout).setVisibility(
				demoMode || (isInEditMode() || !dashboardActivity.mIHm.mCurTheme.isCardStyle())
				? View.GONE : View.VISIBLE);
		
		// Add text if required
		boolean addTxt = !isInEditMode() && dashboardActivity.mIHm.mCurTheme.hasPlaceholderText();
		// The "+" hint is set only when the theme asks for it and demo mode is off; this relies on
		// the background view being a TextView.
		if ((!demoMode) && (addTxt)) {
			((TextView)iconView).setText("+");
		}
		
		// Default click handler
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!LockPrefs.isConfigLocked(dashboardActivity)) {
					// The view clicked is this frame, and its parent's tag names the slot that is
					// passed to the dialog.
					View frame = (View) view.getParent();
					// Bring up add device frame
					String tag = (String) frame.getTag();
					IHUtils.logDebug("IH_PlaceHolder", "Clicked on dashboard placeholder " + tag);
					
					new AddDashWidgetDialog(dashboardActivity, tag).show();					
				}
			}
		});
	}

	/**
	 * Refresh demo mode.
	 * @param demoMode True to enable demo mode.
	 */
	public void setDemoMode(boolean demoMode) {
		this.demoMode = demoMode;
	}
	
}

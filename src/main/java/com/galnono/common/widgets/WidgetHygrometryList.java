/*
 * List row for a hygrometry sensor that shows its name, the humidity in a fading TextSwitcher, and
 * an arrow showing whether the value rose or fell since the previous reading. onFinishInflate
 * wires both switchers and their fade animations. setupWidget writes the first value without
 * animation and hides the arrow. updateWidget animates later values and picks the arrow by
 * comparing the current and previous values.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.Unit;

public class WidgetHygrometryList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

	TextSwitcher ts = null; 
	
	public WidgetHygrometryList(Context context) {
		super(context);
	}

	public WidgetHygrometryList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void changeIcons(int eIcon)        {
		ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
		iv.setImageResource(IHMain.listIcon(eIcon, 0));
	}
	
	@Override
	public void changeIcons(Bitmap bmIcon, int eIcon)     {
		// Only an icon index of 0 applies the bitmap; any other index leaves the current image.
		if (eIcon == 0)        {
			ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
			iv.setImageBitmap(bmIcon);
		}
	}
	
	@Override
	public void changeIcons(String urIcon)      {
		ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
		// A target width of 0 lets Picasso keep the image's aspect ratio while scaling it to the
		// row's computed height.
		Picasso.with(getContext())
			.load(urIcon)
			.resize(0, computeHeight())
			.into(iv);
	}
	
	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_HYGRO.list;
	}
	
	
	@Override
	public View makeView() {
		// Called by the TextSwitcher for each child view it needs; each view fills the height,
		// wraps its text width and centres the text vertically.
		TextView t = new TextView(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		t.setLayoutParams(params);
		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
		
		return t;
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		/*
		 * Prepare the TextSwitcher
		 */
		this.ts = (TextSwitcher) this.findViewById(ResourceIds.ViewIds.temp_value);
		// setFactory must come before any text is set, since it creates the child views that
		// setupWidget writes into.
		this.ts.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        ts.setInAnimation(in);
        ts.setOutAnimation(out);
        
        /*
         * Prepare the arrow switcher
         */
        
        ViewSwitcher spw = (ViewSwitcher) this.findViewById(ResourceIds.ViewIds.iconswitcher);
        spw.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        spw.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
	}
	

	
	@Override
	public void setupWidget() {
		DevHygrometry mDev = (DevHygrometry) this.mDevice;

		((TextView) findViewById(ResourceIds.ViewIds.device_name)).setText(this.mDevice.getName());
		
		ViewSwitcher spw = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
		spw.setVisibility(View.INVISIBLE);	
		
		Double percent = mDev.getValue();

		// Setting the current view directly skips the fade, so the first value appears at once;
		// updateWidget uses setText to animate.
		if (percent == null) {
			((TextView) this.ts.getCurrentView()).setText("N/A");
		}
		else {
			((TextView) this.ts.getCurrentView()).setText(String.valueOf(percent.intValue()) + " " + mDev.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue());
		}
		handleUnknownStatus();
	}

	
	@Override
	public void  updateWidget()    {
		DevHygrometry mDev = (DevHygrometry) this.mDevice;
		
		Double level = mDev.getValue();
        Double prevLevel = mDev.getPrevValue();

        ViewSwitcher spw = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        // The arrow changes only when both values exist. From icon_down, a rise shows the next
        // view; from the other view, a fall goes back to icon_down; equal values hide it;
        // otherwise the shown view already matches and is made visible. Example: previous 40 and
        // current 45 while icon_down shows calls showNext.
        if (spw != null && level != null && prevLevel != null) {
            ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.icon_down);
            if (spw.getCurrentView() == iv && level > prevLevel) {
                spw.setVisibility(View.VISIBLE);
                spw.showNext();
            }
            else if (spw.getCurrentView() != iv && level < prevLevel) {
                spw.setVisibility(View.VISIBLE);
                spw.showPrevious();
            }
            else if (level.doubleValue() == prevLevel.doubleValue()) {
                spw.setVisibility(View.INVISIBLE);
            }
            else {
                spw.setVisibility(View.VISIBLE);
            }
        }

        if (level == null) {
			ts.setText("N/A");
		}
		else {
			// Integer part, then a space and the unit, so 61.7 shows as "61 %".
			ts.setText(String.valueOf(level.intValue()) + " " + mDev.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue());
		}
		updateUIElements();
		handleUnknownStatus();
	}
	
}

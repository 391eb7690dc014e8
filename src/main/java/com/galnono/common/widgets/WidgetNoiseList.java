/*
 * List row for a noise sensor: a TextSwitcher fades between successive readings, and a
 * ViewSwitcher shows an up or down arrow for the change since the previous reading.
 * onFinishInflate assigns ts and wires both switchers, so it must run before setupWidget or
 * updateWidget use ts. setupWidget writes the first reading straight into the switcher's current
 * view and hides the arrow. updateWidget compares getValue with getPrevValue to flip the arrow,
 * then animates the new reading in.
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
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.Unit;

public class WidgetNoiseList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

	/**
	 * Stays null until onFinishInflate runs.
	 */
	TextSwitcher ts = null;
	
	public WidgetNoiseList(Context context) {
		super(context);
	}
	
	public WidgetNoiseList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void changeIcons(int iconIdxToUse) {
		ImageView iconView = (ImageView)findViewById(R.id.device_icon);
		iconView.setImageResource(IHMain.listIcon(iconIdxToUse, 0));
	}
	
	@Override
	public void changeIcons(Bitmap newIcon, int idx) {
		if (idx == 0) {
			ImageView iconView = (ImageView)findViewById(R.id.device_icon);
			// The bitmap is shown as given, without scaling to the row height.
			iconView.setImageBitmap(newIcon);
		}
	}
	
	@Override 
	public void changeIcons(String iconUri) {
		ImageView iconView = (ImageView)findViewById(R.id.device_icon);
		Picasso.with(getContext()).load(iconUri).resize(0, this.computeHeight()).into(iconView);
	}
	
	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_NOISE.list;
	}

	@Override
	public View makeView() {
			// The TextSwitcher calls this through setFactory to build its two child views; each
			// fills the height and centres its text vertically, so readings fading in and out line
			// up.
			TextView textView = new TextView(this.getContext());
	        textView.setLayoutParams(new FrameLayout.LayoutParams(
	                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
	        textView.setGravity(Gravity.CENTER_VERTICAL);
	        textView.setTextAppearance(this.getContext(), android.R.style.TextAppearance_Medium);
	        return textView;
	}

	@Override
	public void onFinishInflate () {
		super.onFinishInflate();
		
		ts = (TextSwitcher) findViewById(R.id.noise_value);
        // The factory must be set before any text is shown, since the switcher has no child views
        // until then.
        ts.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
        ts.setInAnimation(in);
        ts.setOutAnimation(out);

        ViewSwitcher iconswitch = (ViewSwitcher) findViewById(R.id.iconswitcher);
		iconswitch.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in));
		iconswitch.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out));
	}
	
	@Override
	public void setupWidget() {
		DevNoise dev = (DevNoise) mDevice;
        
		//-- Set the device name --//
		TextView stTxV = (TextView) findViewById(R.id.device_name);
		stTxV.setText(mDevice.getName());
		
		// Hide Up/Down
		ViewSwitcher iconswitch = (ViewSwitcher) findViewById(R.id.iconswitcher);
		// The trend arrow stays hidden until updateWidget sees two readings to compare.
		iconswitch.setVisibility(View.INVISIBLE);
		
		//-- Update noise reading --//
		Double noiseDb = dev.getValue();
		// Writing to the current child instead of calling ts.setText shows the first reading
		// without a fade. intValue truncates, so 63.7 becomes 63.
		if (noiseDb == null) {
			((TextView)ts.getCurrentView()).setText("N/A");
		} else {
			((TextView)ts.getCurrentView()).setText(String.valueOf(noiseDb.intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_NOISE).getValue());
		}
		this.handleUnknownStatus();
	}
	
	@Override
	public void updateWidget() {
		DevNoise dev = (DevNoise) mDevice;

		//-- Handle up/down --//
		Double noiseDb = dev.getValue();
		Double noisePrevDb = dev.getPrevValue();
		ViewSwitcher iconswitch = (ViewSwitcher) findViewById(R.id.iconswitcher);
		if (iconswitch != null) {
			// If either reading is missing, the arrow keeps its current child and visibility.
			if (noiseDb != null && noisePrevDb != null) {
				ImageView icon = (ImageView) findViewById(R.id.icon_down); 
				// A rise while the down icon is shown switches to the other child. A fall while
				// not on the down icon switches back. If the icon already matches the direction,
				// it is shown without switching.
				if (iconswitch.getCurrentView() == icon && noiseDb.doubleValue() > noisePrevDb.doubleValue()) {
					iconswitch.setVisibility(View.VISIBLE);
					iconswitch.showNext();
				} else if (iconswitch.getCurrentView() != icon && noiseDb.doubleValue() < noisePrevDb.doubleValue()) {
					iconswitch.setVisibility(View.VISIBLE);
					iconswitch.showPrevious();
				} else {
					// Equal readings hide the arrow; otherwise the arrow already points the right
					// way and is only made visible.
					iconswitch.setVisibility(noiseDb.doubleValue() == noisePrevDb.doubleValue() ? View.INVISIBLE : View.VISIBLE);
				}
			}
		}
		
		//-- Update noise reading --//
		if (noiseDb == null) {
			ts.setText("N/A");
		} else {
			// ts.setText moves the text to the other child and plays the fade animations set in
			// onFinishInflate.
			ts.setText(String.valueOf(noiseDb.intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_NOISE).getValue());
		}
		
		this.updateUIElements();
		this.handleUnknownStatus();
	}

}

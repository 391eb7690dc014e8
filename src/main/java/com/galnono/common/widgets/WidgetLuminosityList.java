/*
 * Shows a luminosity device as a list row: the device name, the reading as a whole number with its
 * unit in a fading TextSwitcher, and a ViewSwitcher of trend icons. onFinishInflate has to run
 * before setupWidget or updateWidget, because it fills the ts field that both of them write to.
 * setupWidget writes the first reading straight into the switcher's current view and hides the
 * trend icon. updateWidget compares the current value with the previous one to flip or hide the
 * trend icon, then fades the new text in. The row icon can come from a list-icon index, a bitmap,
 * or a URL loaded with Picasso.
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
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.Unit;

/**
 * List Widget for a DevLuminosity.
 */
public class WidgetLuminosityList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
	/**
	 * Stays null until onFinishInflate runs; setupWidget and updateWidget dereference it without a
	 * check.
	 */
	TextSwitcher ts = null;
    public WidgetLuminosityList(Context context)
    {
        super(context);
    }
    
    public WidgetLuminosityList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

	@Override
	public void changeIcons(int iconIdx) {
		((ImageView)findViewById(ResourceIds.ViewIds.device_icon)).setImageResource(IHMain.listIcon(iconIdx, 0));
	}
	
	@Override
	public void changeIcons(Bitmap bitmap, int idx) {
        // Only index 0 is applied to the row icon; bitmaps for any other index are ignored.
        if(idx == 0)
            ((ImageView)findViewById(ResourceIds.ViewIds.device_icon)).setImageBitmap(bitmap);	}

	@Override
	public void changeIcons(String url) {
    	ImageView iconView = (ImageView)findViewById(ResourceIds.ViewIds.device_icon);
    	
    	// A width of 0 in resize tells Picasso to keep the aspect ratio, scaling the image to the
    	// height from computeHeight.
    	Picasso.with(getContext())
    	 .load(url)
    	 .resize(0, computeHeight())
    	 .into(iconView);
	}

	@Override
	protected int getDefaultIconIdx() {
		return this.mIHm.mCurIcons.DEV_LUM.list;
	}
	
	/**
	 * TextSwitcher calls this through setFactory to build its two children, so both views share
	 * this layout, gravity and text style.
	 */
	@Override 
	public View makeView() {
	    TextView tv1 = new TextView(this.getContext());
	    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
	            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT);
	    tv1.setLayoutParams(lp);
	    tv1.setGravity(Gravity.CENTER_VERTICAL);
        tv1.setTextAppearance(this.getContext(), android.R.style.TextAppearance_Medium);	    return tv1;
	}
    
    @Override
    public void onFinishInflate() {
    	super.onFinishInflate();
    	ts = (TextSwitcher) findViewById(ResourceIds.ViewIds.luminosity_value);
    	// setFactory creates the switcher's children at once, which is why the switcher can have a
    	// current view by the time setupWidget runs.
    	ts.setFactory(this);
	    Animation in = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_in);
	    Animation out = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_out);
	    ts.setInAnimation(in);
	    ts.setOutAnimation(out);
    	
    	ViewSwitcher vs = (ViewSwitcher)findViewById(ResourceIds.ViewIds.iconswitcher);
    	vs.setInAnimation(AnimationUtils.loadAnimation(this.getContext(),android.R.anim.fade_in)); 
    	vs.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(),android.R.anim.fade_out)); 
    }
        
    @Override
    public void setupWidget(){
    	DevLuminosity dev = (DevLuminosity)mDevice;
    	
        ((TextView)findViewById(ResourceIds.ViewIds.device_name)).setText(mDevice.getName());
        ((ViewSwitcher)findViewById(ResourceIds.ViewIds.iconswitcher)).setVisibility(View.INVISIBLE);
		// A null value shows "N/A" instead of a number.
		Double dvalue = dev.getValue();
		if (dvalue == null){
			((TextView)ts.getCurrentView()).setText("N/A");    	
		}else{
			// intValue truncates toward zero, so a reading of 12.7 is shown as "12" followed by
			// the luminosity unit.
			int ivalue = dvalue.intValue();
			((TextView)ts.getCurrentView()).setText(String.valueOf(ivalue)+" "+dev.getUnit(Unit.DATA_TYPE_LUMINOSITY).getValue());
		}
		this.handleUnknownStatus();
    }
    
    @Override
    public void updateWidget(){
    	DevLuminosity dev = (DevLuminosity)mDevice;

    	Double dvalue = dev.getValue();
    	Double prev = dev.getPrevValue();
    	ViewSwitcher vs = (ViewSwitcher)findViewById(ResourceIds.ViewIds.iconswitcher);
    	
        // The trend icon is only touched when the switcher exists and both the current and
        // previous values are known; otherwise it keeps its last state.
        if (vs != null && dvalue != null && prev != null) {
            ImageView down = (ImageView)findViewById(ResourceIds.ViewIds.icon_down);
            // When the down icon is showing and the value rose, for example from 40 to 55,
            // showNext moves to the other child.
            if (vs.getCurrentView() == down && dvalue > prev) {
                vs.setVisibility(View.VISIBLE);
                vs.showNext();
            }
            else if (vs.getCurrentView() != down && dvalue < prev) {
                vs.setVisibility(View.VISIBLE);
                vs.showPrevious();
            }
            else if (dvalue.doubleValue() == prev.doubleValue()) {
                vs.setVisibility(View.INVISIBLE);
            }
            else {
                vs.setVisibility(View.VISIBLE);
            }
        }
        
		if (dvalue == null){
	    	// Unlike setupWidget, this uses ts.setText, so the new reading fades in with the
	    	// switcher's animations.
	    	ts.setText("N/A");
		}else{
			int ivalue = dvalue.intValue();
			ts.setText(String.valueOf(ivalue)+" "+dev.getUnit(Unit.DATA_TYPE_LUMINOSITY).getValue());
	    }
	       
		
        this.updateUIElements();

		this.handleUnknownStatus();
    }
}

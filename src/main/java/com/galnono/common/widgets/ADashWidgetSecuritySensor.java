/*
 * Abstract dashboard widget for a security sensor device. It shows a tripped or not-tripped icon
 * through a ViewSwitcher and a last-trip text that refreshes every 30 seconds. It can add an
 * arm/bypass button with an optional PIN dialog, and it flashes the background red while the
 * sensor is in alert unless flash alerts are switched off. updateWidget is the central refresh,
 * run from setupWidget and on focus: it picks the icon, starts or stops the flashing, and updates
 * the text and button. Two runnables on the view's Handler drive the timed work, and both are
 * removed on detach. Custom icons are loaded through the Picasso downloader into the two icon
 * views.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.PinDialog;
import com.galnono.common.common.ResultCallback;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconMultiChoiceItem;
import com.galnono.common.menu.SimpleItem;

import java.util.Date;
import java.util.List;

public abstract class ADashWidgetSecuritySensor extends IHDashDeviceWidget 
									implements ICustomizableIcon
{
	private static final String TAG = "IH_ADashWidgetSecuritySensor";
	
    private static final String PARAM_FLASHALERT = "flashalert";
    /**
     * True while the transition shows the red layer; mAnimTicker flips it on each tick.
     */
    private boolean redBack = false;
    
	/**
	 * Length in ms of each fade, and the base of the flash period: 800 + 600 gives one toggle
	 * every 1400 ms.
	 */
	private static	int		FLASHDELAY = 800;  
	
    /**
     * Built lazily by animateBackground and cleared on focus loss, so the next flash wraps the
     * background as it is then.
     */
    private TransitionDrawable mTransition = null;
    /**
     * Only a stored "false" turns flashing off; a missing param keeps it on.
     */
    private boolean		mFlashAlerts = true;	//  Default: true

	public ADashWidgetSecuritySensor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Start runnables
		if (!isDemoMode()) {
			// Calling run directly does the first update now and schedules the next one; in demo
			// mode no periodic refresh runs.
			mTicker.run();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removing both runnables ends the self-rescheduling loops once the view leaves the
		// window.
		getHandler().removeCallbacks(mAnimTicker);
		getHandler().removeCallbacks(mTicker);
	}
	
    private void animateBackground(boolean alert) {
        final View bg = findViewById(ResourceIds.ViewIds.dashwidget_bg);
        // On the first call the current background is wrapped in a two-layer transition with the
        // theme's red drawable.
        if (mTransition == null) {
            // Capture current background drawable (for transition)
            Drawable alertColor = getContext().getResources().getDrawable(mIHm.mCurTheme.getRedBackgroundRes());
            int padding = (int) IHUtils.dipToPixels(getContext(), 5);
            Drawable bgDrawable = bg.getBackground();
            
            // select first drawable in case bg is a transitionDrawable
        	if (bgDrawable instanceof TransitionDrawable) {
        		bgDrawable = ((TransitionDrawable) bgDrawable).getDrawable(0);
        	}

            Drawable[] arrayDrawable = new Drawable[2];
            // Layer 0 is the normal background and layer 1 is red, so startTransition fades to red
            // and reverseTransition fades back.
            arrayDrawable[0] = bgDrawable;
            arrayDrawable[1] = alertColor;

            mTransition = new TransitionDrawable(arrayDrawable);
            // Replace background with transition
            bg.setBackgroundDrawable(mTransition);
            // Add padding

            bg.setPadding(padding, padding, padding, padding);
        }
        if (alert) {
            mTransition.startTransition(FLASHDELAY);
            redBack = true;
        } else {
            mTransition.reverseTransition(FLASHDELAY);
            redBack = false;
        }
    }

	private final Runnable mTicker = new Runnable() {
        public void run() {
            onTimeUpdate();
            long now = SystemClock.uptimeMillis();
            // update every 30 seconds
            long next = now + (30 * 1000);
            // Rescheduled on the uptime clock that postAtTime expects, 30 000 ms after this run.
            getHandler().postAtTime(mTicker, next);
        }
    };
    
    /*
     *  Background flashing, when "tripped"
     */
    private final Runnable mAnimTicker = new Runnable() {
        public void run() {
            // Each tick flips between red and normal, so one 800 ms fade is followed by a 600 ms
            // hold.
            animateBackground(!redBack);
            Handler h = getHandler();
            // The loop stops rescheduling once there is no handler or the widget is no longer
            // attached.
            if (h != null && mAttached) {
            	h.postDelayed(mAnimTicker, FLASHDELAY + 600);
            }
        }
    };
	
    protected void startTrippedAnimation() {
        Handler h = getHandler();
        if (h != null) {
            // Removing first keeps repeated updateWidget calls from stacking several flash loops.
            h.removeCallbacks(mAnimTicker);
            h.post(mAnimTicker);
        }
    }

	protected void stopTrippedAnimation() {
		Handler h = getHandler();
		if (h != null) h.removeCallbacks(mAnimTicker);    
		// The fade back runs only if the background is red, so no reverse starts from the normal
		// state.
		if (redBack) animateBackground(false);
	}
	
	private void onTimeUpdate() {
		updateLastTripDate();
	}
	
	@Override
	public void onWidFocusGet() {
		super.onWidFocusGet();
		updateWidget();
	}
	
	@Override
	public void onWidFocusLost() {
		super.onWidFocusLost();
		stopTrippedAnimation();
	    // Dropping the transition makes the next flash build it again from the current background.
	    mTransition = null;
	}
	
	@Override
	public void setupWidget() {
		super.setupWidget();
		
		// Parse params first.
	    if (mParams != null && mParams.get(PARAM_FLASHALERT) != null && mParams.get(PARAM_FLASHALERT).equals("false")) {
	    	mFlashAlerts = false;
	    }
    
		Button button = (Button) findViewById(ResourceIds.ViewIds.arm_button);
	    if (button != null) {		    	
	    	// The button is hidden when there is no device or the sensor cannot be armed.
	    	if (mDevice == null || !((ASecuritySensor)mDevice).isArmable()) {
            	button.setVisibility(View.GONE);
	    	} else {
    			button.setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					final ASecuritySensor sensor = (ASecuritySensor) mDevice;
    					((Button)v).setText(getContext().getString(sensor.isArmed() ? 
    							ResourceIds.StringIds.armbutton_bypassed : ResourceIds.StringIds.armbutton_armed));
    					// A PIN is needed to disarm a sensor that requires one for disarming, or
    					// to arm a sensor that requires one for arming.
    					if ((sensor.isArmed() && sensor.isPinToDisarm()) || (!sensor.isArmed() && sensor.isPinToArm())) {
    						final PinDialog pinDialog = new PinDialog(activity);
    						pinDialog.setOnResultListener(new ResultCallback() {
								@Override
								public void onResult(boolean positive, String pin) {
									if (positive) {
										// The entered PIN goes along with the requested state;
										// nothing changes if the dialog result is negative.
										sensor.setArmedFromUI(!sensor.isArmed(), pin);
										showArmToast(sensor);
									}
								}
							});
    						pinDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									updateArmButton();
								}
							});
    						pinDialog.show();
    					} else {
    						// Just toggle arming value
    						sensor.setArmedFromUI(!sensor.isArmed());
    						showArmToast(sensor);
    					}
    					trackWidgetAction();
    				}
    			});
    			
	    	}	        
	    }
	    
	    updateWidget();	    
	}

    private void showArmToast(ASecuritySensor sensor) {
		// The message follows the armed state read after the toggle, and the sensor name is passed
		// as a format argument.
		Toast.makeText(getContext(), getContext().getString(sensor.isArmed() ? 
				ResourceIds.StringIds.toast_arm : ResourceIds.StringIds.toast_bypass , sensor.getName()), Toast.LENGTH_SHORT)
		     .show();
    }

    private void updateArmButton() {
		Button b = (Button) findViewById(ResourceIds.ViewIds.arm_button);
    	if (b != null && mDevice != null) {
    		String txt = getContext().getString(((ASecuritySensor)mDevice).isArmed() ? 
    				ResourceIds.StringIds.armbutton_armed : ResourceIds.StringIds.armbutton_bypassed);
    		b.setText(txt);
    	}	    	
    }

    // Use pretty date here
    private void updateLastTripDate() {
		// Now the last trip info
		final ASecuritySensor sensor = (ASecuritySensor) mDevice;
    	if (sensor != null) {
        	try {
        		String lastEvent;
        		Date lastTrip = sensor.getLastTrip();
        		if (lastTrip != null) {
        			// The relative time is shown down to seconds; for trips more than a day old,
        			// getRelativeDateTimeString adds the date and time.
        			lastEvent = (getResources().getString(ResourceIds.StringIds.menu_last) + " " +  DateUtils.getRelativeDateTimeString(getContext(), 
        				lastTrip.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        		} else {
        			// With no trip date, open or closed is shown instead; invertIcons swaps which
        			// tripped state counts as open.
        			lastEvent = mIHm.getContext().getString((sensor.isTripped() != invertIcons) ? 
        					ResourceIds.StringIds.status_opened : ResourceIds.StringIds.status_closed);
        		}
    			TextView tw = (TextView) findViewById(ResourceIds.ViewIds.sensor_value);
    			tw.setText(lastEvent);
        	} catch (Exception e) {
        		IHUtils.logError(TAG, "Error displaying lasttrip date", e);
        	}
    	}  	
	}	    
    
	@Override
	public void updateWidget() {
		super.updateWidget();
		
		// Without a valid security sensor, only the demo placeholder text is set, and only in demo
		// mode.
		if(mDevice == null || !validateDevice(mDevice)) {
			// Demo mode placeholder text
			if(isDemoMode()) {
				((TextView)findViewById(ResourceIds.ViewIds.sensor_value)).setText(getResources().getString(
						ResourceIds.StringIds.menu_last) + " " + getResources().getString(ResourceIds.StringIds.unknown));
			}
		} else {
			final ASecuritySensor sensor = (ASecuritySensor) mDevice;
			
			// Now the status ViewSwitcher
			ViewSwitcher viewSwitch = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
			if ( viewSwitch != null ) {
				// Child 0 is shown for tripped and child 1 for not tripped; invertIcons swaps
				// them, so a tripped sensor with invertIcons shows child 1.
				int currentIndex = 0;
				if (sensor.isTripped()) {
					currentIndex = invertIcons ? 1 : 0;
				} else {
					currentIndex = invertIcons ? 0 : 1;
				}
				// The child is switched only when it differs from the one shown, which avoids
				// replaying the switcher's change.
				if ( viewSwitch.getDisplayedChild() != currentIndex )
					viewSwitch.setDisplayedChild(currentIndex);
			}

			// With flashing disabled this block does nothing, so an animation already running is
			// not stopped here.
			if (mFlashAlerts) {
				// tripped != invertIcons is the alert state: tripped and not inverted, or not
				// tripped and inverted.
				if (sensor.isTripped() != invertIcons) {
					// Widget animation: turn Red
					startTrippedAnimation();
				} else {
					stopTrippedAnimation();
				}
			}
	        
	        updateLastTripDate();
	        
	        // Sensors with Arm capability
	        if (sensor.isArmable()) {
	        	updateArmButton();
	        }
	        
			updateUIElements();
		}
	}
	
	@Override
	public boolean validateDevice(IHDevice device) {
		return (device instanceof ASecuritySensor);
	}
	
	@Override
	public void enterEditMode(OnTouchListener customListener) {
		// Disable buttons if present
		Button button = (Button) findViewById(ResourceIds.ViewIds.arm_button);
        if (button != null) {
			button.setClickable(false);
			button.setLongClickable(false);
        }
        
		super.enterEditMode(customListener);
	}
	
	@Override
	public List<DialogItem> getRootMenuItems() {
		// First, the common items.
		List<DialogItem> items = super.getRootMenuItems();

		// The acknowledge entry is offered only for an ackable sensor that is tripped right now.
		if (mDevice != null && validateDevice(mDevice) 
			&& ((ASecuritySensor)mDevice).isAckable() 
			&& ((ASecuritySensor) mDevice).isTripped()) {
				// Clicking it acknowledges the alert, then clears the tripped flag on the device
				// object.
				items.add(new SimpleItem() {
					@Override
					public String getName(Context ctx) {
						return ctx.getString(ResourceIds.StringIds.menu_ackalert);
					}
					
					@Override
					public boolean onClick(IHDevActivity activity, View v) {
						((ASecuritySensor) mDevice).acknowledgeAlert();
						((ASecuritySensor) mDevice).setTripped(false);
						return true;
					}
				});
		}

		
		return items;
	}

	@Override
	public void changeIcons(int icon_id) {
		
		// Nothing is reloaded when this icon is already applied.
		if(iconUnChanged(icon_id))
			return;
		
		final ImageView imgTrip = (ImageView) findViewById(ResourceIds.ViewIds.icon_trip);
		final ImageView imgNoTrip = (ImageView) findViewById(ResourceIds.ViewIds.icon_notrip);

		if(imgTrip == null || imgNoTrip == null)
			return;
		
		// Icon variant 1 goes to the tripped view and variant 0 to the not-tripped view.
		mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon_id, 1))
		.noFade()
		.into(imgTrip);
		
		mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon_id, 0))
		.noFade()
		.into(imgNoTrip);		
	}

	@Override
	public void changeIconDefault() {

		// If default icon was customized, apply it here.
		if (customDefaultIconImage() != null) {
			// A custom default image is applied to index 0 (not-tripped view) and index 2 (tripped
			// view) alike.
			Uri tUri = IHUtils.iconUriForName(getContext(), customDefaultIconImage());
			changeIcons(tUri, 0);
			changeIcons(tUri, 2);
		} else if (customDefaultIconUrl() != null) {
			changeIcons(Uri.parse(customDefaultIconUrl()), 0);
			changeIcons(Uri.parse(customDefaultIconUrl()), 2);
		} else {
			// With no customization, the current icon set's door icon is used.
			changeIcons(mIHm.mCurIcons.DEV_DOOR.dash);
		}
		
	}

	@Override
	public void changeIcons(Uri url, int index) {

		if(iconUnChanged(url, index))
			return;
		
		ImageView iv = null;
		// Indexes 1 and 2 both target the tripped view and 0 targets the not-tripped view; any
		// other index loads nothing.
		if(index == 2 || index == 1) {
			iv = (ImageView) findViewById(ResourceIds.ViewIds.icon_trip);
		} else if(index == 0) {
			iv = (ImageView) findViewById(ResourceIds.ViewIds.icon_notrip);
		}
		
		if(iv != null) {
			mIHm.getDashIconsPicassoDownloader().load(url)
											.noFade()
											.into(iv);
		}
	}
	
	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		// First, the common items.
		List<DialogItem> items = super.getConfigurationMenuItems();

		items.add(new IconMultiChoiceItem() {
			@Override
			public String getName(Context c) {
				return c.getString(ResourceIds.StringIds.menu_flashalerts);
			}

			@Override
			public int getIconResource() {
				return ResourceIds.DrawableRes.ic_wb_sunny_black_48dp;
			}

			@Override
			public boolean onClick(IHDevActivity activity, View v) {
				DashboardActivity dashactivity = (DashboardActivity) ADashWidgetSecuritySensor.this.activity;
				DashWidgetDef def = dashactivity.getWidgetDef(ADashWidgetSecuritySensor.this.id);
				if (def != null) {
					// Stores the opposite of the current state, so each click toggles flash
					// alerts.
					def.params.put(PARAM_FLASHALERT, isChecked(activity, v) ? "false" : "true");
				}
				dashactivity.saveDashboardConfig();
				dashactivity.notifyDataChanged();
				return true;
			}
			
			@Override
			public boolean isChecked(Context ctx, View v) {
				// Flashing reads as enabled unless the stored value is exactly "false", which
				// matches the default in setupWidget.
				boolean indexisTrue = true;
				DashWidgetDef def = ((DashboardActivity) ADashWidgetSecuritySensor.this.activity).getWidgetDef(ADashWidgetSecuritySensor.this.id);
				if (def != null) {
					String checkedstr = def.params.get(PARAM_FLASHALERT);
					if ( checkedstr != null )
						indexisTrue = checkedstr.equals("false") ? false : true;
				}
				return indexisTrue;
			};
		});
		
		return items;
	}
}

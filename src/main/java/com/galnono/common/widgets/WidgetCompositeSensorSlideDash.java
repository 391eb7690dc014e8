/*
 * A dashboard widget that shows several sensor readings, one per page of a vertical pager. The
 * "devs" widget parameter is a JSON list of strings, each made of a device unique id,
 * "##IHSPLIT##" and a numeric unit code. onAttachedToWindow parses that list into the parallel
 * mUnits and mDevices lists, registers the widget as an observer of each device and builds
 * MyPagerAdapter over mUnits. configure() lets the user pick sensors, writes a new "devs" list and
 * reloads the dashboard definitions. An optional auto swipe steps the pager every 3000 ms until
 * detach or edit mode cancels it.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.VerticalViewPager;
import com.galnono.common.common.SensorChooserDialog;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.menu.IconMultiChoiceItem;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.graph.GraphUtils;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeSensorSlideDash extends IHDashCompositeWidget implements IWidgetConfigurable
{
	private final static String TAG = "IH_WidgetCompositeSensorSlideDash";
    
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_compo_sensorslide_dash;
    public static int WIDGET_DESCRIPTION =  ResourceIds.StringIds.widget_compo_sensorslide_dash_desc;
    
    private ArrayList<String> mUnits; // List of all sensors * their units
    
    private Integer textColor;

    /**
     * Widget parameter key; the string "true" turns auto swipe on, and any other value or no value
     * leaves it off.
     */
    private final static String PARAM_AUTOSWIPE = "autoswipe";
    
    /**
     * Runs swipeViewsRunnable on the thread that creates the widget; the same instance is used
     * both to post and to cancel it, so removeCallbacks can find the pending run.
     */
    final Handler swipeViewsHandler = new Handler();
    
    private VerticalViewPager myPager;
    private MyPagerAdapter adapter;
    /**
     * Set and cleared by enableAutoSwipe and disableAutoSwipe.
     */
    private boolean autoSwipeActived = false;
    
	public WidgetCompositeSensorSlideDash(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
        mUnits = new ArrayList<String>();
    }
	
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();

		// Unregisters the observers added in onAttachedToWindow or configure, so devices stop
		// calling back into a widget that is off screen.
		if (mDevices != null && mDevices.size() > 0)
        {
            for (IHDevice sensor : mDevices)
            {
                sensor.deleteObserver(this);
                
                IHUtils.logDebug(TAG, "Removing observer");
            }
        }
		
		// Stops the self-reposting swipe runnable, which would otherwise keep firing after detach.
		disableAutoSwipe();
	}

	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		
		setupWidget();
		
		if (mParams != null )
		{
			if (mParams.get("devs") != null)
			{
                // Parse all devices
                List<String> list = null;
                ObjectMapper mapper = IHUtils.createMapper();
                try {
                    // Parses the stored JSON array, for example ["abc##IHSPLIT##5"]; on failure
                    // list stays null and the pager is not built.
                    list = mapper.readValue(mParams.get("devs"),
                            new TypeReference<List<String>>() {});
                } catch (Exception e) {
                    IHUtils.logWarnWithError(TAG, "Could not read list of composite sw", e);
                }

                if (list != null)
                {
                    // Both lists are cleared together so that index i in mUnits always belongs to
                    // the device at index i in mDevices.
                    mUnits.clear();
                    mDevices.clear();
					for (String paramVal : list)
					{
                        IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();

                        // tmp[0] is the device unique id and tmp[1], when present, the unit code.
                        String[] tmp = paramVal.split("##IHSPLIT##");

						IHDevice device = ihm.findDeviceFromUniqueID(tmp[0]);
                        // Entries whose device can no longer be found are dropped from both lists,
                        // so the pager shows only resolvable devices.
                        if (device == null)
                            continue;

                        IHUtils.logDebug(TAG, "Adding device to composite : " + device.getName() + " (unit " + (tmp.length > 1 ? tmp[1] : "?") + ")");
                        mUnits.add(paramVal);
                        mDevices.add(device);

                        // Observing the device makes it call back on this widget when its values
                        // change, which leads to updateWidget refreshing the pages.
                        device.addObserver(this);
					}

                    // The adapter is built only after mUnits is filled, because getCount reads
                    // mUnits directly.
                    adapter = new MyPagerAdapter();

                    myPager = (VerticalViewPager) findViewById(ResourceIds.ViewIds.sensorspager);

                    if (myPager != null) {
                        myPager.setAdapter(adapter);
                        myPager.setCurrentItem(0);
                        // On each page change the title switches to that sensor's name, unless a
                        // fixed "name" parameter is set (changeName returns early then).
                        myPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }

                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                                changeName(position);
                            }
                        });

                        // Setup auto swipe if turned on.
                        if (mParams.get(PARAM_AUTOSWIPE) != null && mParams.get(PARAM_AUTOSWIPE).equals("true")) {
                            // Auto swipe is started only when the pager view was found, since the
                            // runnable drives myPager.
                            enableAutoSwipe();
                        }
                    }
				}
			}
            if (mParams.get("name") != null)
                mName = mParams.get("name");
		}
		
		// hasFocus is checked after the device lists are built, so onWidFocusGet sees the current
		// devices.
		if (hasFocus)
			onWidFocusGet();
		
		// Outside demo mode, an empty device list (no "devs", an unreadable list or only unknown
		// ids) marks the widget unavailable.
		if (!isDemoMode && mDevices.size() == 0) {
			IHUtils.logWarn(TAG, "No associated device");
			unavailableWidget(ResourceIds.StringIds.msg_dash_compsensor_devices);
		}
		
		// In demo mode the pager is hidden and the demo layout shown in its place.
		if (isDemoMode())
		{
			VerticalViewPager theViewPager = (VerticalViewPager) this.findViewById(ResourceIds.ViewIds.sensorspager);
			LinearLayout demoLayout = (LinearLayout) this.findViewById(ResourceIds.ViewIds.demolayout);
			if (theViewPager != null)
			{
				theViewPager.setVisibility(View.GONE);
				demoLayout.setVisibility(View.VISIBLE);
			}
		}
		
		TextView nameView = (TextView) findViewById(ResourceIds.ViewIds.device_name);
		if (nameView != null) {
			// Without a custom name the title follows the current page's sensor; "Global Sensor"
			// is used only when there is no pager.
			if (isDemoMode || mName == null) {
				if (mUnits != null)
				{
					if (myPager != null)
						changeName(myPager.getCurrentItem());
					else
						nameView.setText("Global Sensor");
				}
				else
					nameView.setText("Global Sensor");
			} else
				nameView.setText(mName);
		}
		
		// Only the exact value "false" hides the title; any other value leaves it visible.
		if (mParams != null && mParams.get("showname") != null)
		{
			if (mParams.get("showname").equals("false"))
			{
                View startedText = findViewById(ResourceIds.ViewIds.device_name);
                if (startedText != null)
                    startedText.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Interface configuration.
     */
    @Override
	public void configure()
	{
        // The current entries are passed as the preselection, so the chooser opens with the
        // sensors already shown.
        ArrayList<String> selectedDevices = new ArrayList<String>();
        for (String unit : mUnits)
        {
            selectedDevices.add(unit);
        }

        // Only soil moisture and temperature readings are offered in the chooser.
        ArrayList<Integer> sensorTypes = new ArrayList<Integer>();
        sensorTypes.add(Unit.DATA_TYPE_SOILMOISTURE);
        sensorTypes.add(Unit.DATA_TYPE_SPTEMPERATURE);

        SensorChooserDialog dialog = new SensorChooserDialog(activity, ADevSensor.class, sensorTypes, selectedDevices);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialogBox)
			{
				SensorChooserDialog dialog = (SensorChooserDialog) dialogBox;
				// A dismissed dialog that was not confirmed leaves the widget unchanged.
				if (dialog.isConfirmed())
				{
					if (dialog.getSelectedIds() != null)
					{
                        IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();

                        // Clear focus for all current devices
                        for (IHDevice iDev : mDevices)
                        {
                            // Every old device has its focus count lowered and its observer
                            // removed before the lists are cleared, so none keeps a reference to
                            // this widget.
                            iDev.getConnector().decreaseFocusCount();
                            iDev.deleteObserver(WidgetCompositeSensorSlideDash.this);
                        }
                        
                        // The selection replaces the lists entirely; unlike onAttachedToWindow,
                        // ids are added without checking that the device was found.
                        mUnits.clear();
						mDevices.clear();
						
						// Rebuild unit and device lists from the selection
						for (String id : dialog.getSelectedIds())
						{
                            String[] tmp = id.split("##IHSPLIT##");
                            IHDevice device = ihm.findDeviceFromUniqueID(tmp[0]);

	                        mUnits.add(id);
	                        mDevices.add(device);
						}
						
						// Save selected ids to widget params
                        ObjectMapper mapper = IHUtils.createMapper();
                        try {
                            // The raw selected ids, in the same "id##IHSPLIT##unit" form, are
                            // stored so onAttachedToWindow can parse them back.
                            String paramVal = mapper.writeValueAsString(dialog.getSelectedIds());
                            setDashWidgetParam("devs", paramVal);
                        } catch (Exception e) {
                            IHUtils.logWarnWithError(TAG, "Could not write composite list", e);
                        }

						// Saving and reloading the definitions rebuilds the widget from the new
						// "devs" parameter.
						saveAndReloadDashDefs();
					}
				}
			}
		});
		
		dialog.show();
	}
	
	/**
	 * One page per entry of mUnits; each page shows a unit icon and the sensor's current value in
	 * that unit.
	 */
	private class MyPagerAdapter extends PagerAdapter
	{
	    @Override
        public int getCount()
	    {
	        return mUnits.size();
	    }

	    /**
	     * -2 is PagerAdapter.POSITION_NONE, which makes notifyDataSetChanged destroy and rebuild
	     * every page, so values shown are always re-read from the sensors.
	     */
	    @Override
        public int getItemPosition(Object object)
	    {
	        // Always recreate pages on data change
	        return -2;
	    }
	    
	    @Override
        public Object instantiateItem(View collection, int position)
	    {
	    	LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	
	    	// Inflated with no parent; the view is added to the pager by hand further down.
	    	View layout = inflater.inflate(ResourceIds.LayoutIds.single_sensor, null);
		    if (layout != null)
		    {
		    	ImageView iconView = (ImageView) layout.findViewById(ResourceIds.ViewIds.sensor_icon_1);
		    	TextView valueView = (TextView) layout.findViewById(ResourceIds.ViewIds.sensor_value_1);

		    	String paramVal = mUnits.get(position);
		    	
		    	String[] tmp = paramVal.split("##IHSPLIT##");
                // Entries without a unit part produce a page with the layout's default content.
                if (tmp.length >= 2)
                {
                    // The second part must be an integer unit code; Integer.parseInt throws on
                    // anything else.
                    Unit unitToShow = new Unit(Integer.parseInt(tmp[1]));
                    IHDevice device = mIHm.findDeviceFromUniqueID(tmp[0]);

                    if (device != null && device instanceof ADevSensor)
                    {
                        final ADevSensor sensor = (ADevSensor) device;

                        // The icon is replaced only when the layout left it tagged "default";
                        // retagging it "custom" keeps that choice from being redone on the same
                        // view.
                        if (iconView.getTag().toString().equalsIgnoreCase("default")) {
                            // Icon was not configured.
                            iconView.setImageResource(unitToShow.getDefaultDashboardIcon(sensor));
                            iconView.setTag("custom");
                        }
                        if (!isDemoMode())
                        {
                            // The dashboard definition's text color takes priority over the
                            // current theme's color.
                            if (getDashWidgetDef() != null && getDashWidgetDef().txtColor != null) {
                                textColor = getDashWidgetDef().txtColor;
                            } else {
                                textColor = mIHm.mCurTheme.getTextColor();
                            }

                            valueView.setTextColor(textColor);
                        }

                        String value = sensor.getValueOfUnit(unitToShow);
                        // A null value or the literal string "null" from the sensor is shown as
                        // "??".
                        if (value != null && !value.equalsIgnoreCase("null")) {
                            String unit = sensor.getUnit(unitToShow.getCode()).getValue();
                            valueView.setText(value + " " + unit);
                        }
                        else valueView.setText("??");

                        // Listeners are attached only while the dashboard is not in edit mode; a
                        // long press marks this widget as the dragged one and opens its popup
                        // menu.
                        if (!((DashboardActivity) activity).isEditing()) {
                            layout.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    ((DashboardActivity) activity).draggedWidget = WidgetCompositeSensorSlideDash.this;
                                    showPopupMenu();
                                    return true;
                                }
                            });

                            // Assign on click listener for the corresponding dimension.
                            if (sensor != null && sensor.isGraphable() && sensor.getGraphDimensions() != null &&
                                    sensor.getGraphDimensions().size() > 0)
                            {
                                // The click opens the graph of the first dimension whose data type
                                // equals this page's unit code; later matches are ignored because
                                // of the break.
                                for (final GraphDimension dim : sensor.getGraphDimensions())
                                {
                                    if (dim.getDataType() == unitToShow.getCode()) {
                                        layout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                trackWidgetAction();

                                                GraphUtils.startGraphActivity(activity, sensor.getUniqueId(), dim.getDataType(), 0);

                                            }
                                        });
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // A missing device, or one that is not an ADevSensor, shows "??".
                        valueView.setText("??");
                    }
                }

			    // Tags each page by position, for example "page2" for the third entry.
			    layout.setTag("page" + position);
			    
			    ((VerticalViewPager) collection).addView(layout);
		    }
		    
		    return layout;
	    }
	    
	    @Override
        public void destroyItem(View collection, int position, Object view)
	    {
	    	((VerticalViewPager) collection).removeView((View) view);   
	    }
	    
	    @Override
        public boolean isViewFromObject(View view, Object object)
	    {
	        return view == ((View) object);
	    }
	    
	    @Override
        public Parcelable saveState()
	    {
	        return null;
	    }
	}
	
	/**
	 * Rebuilds all pages through POSITION_NONE so they show fresh sensor values.
	 */
	@Override
	public void updateWidget() 
	{
		if (!isInEditMode())
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public List<DialogItem> getConfigurationMenuItems()
	{
		List<DialogItem> items =  super.getConfigurationMenuItems();

		// Menu entry that toggles auto swipe; its checked state is read from the saved widget
		// parameters, not from autoSwipeActived.
		IconMultiChoiceItem autoSlideItem = new IconMultiChoiceItem() {
				@Override
				public int getIconResource() {
					return ResourceIds.DrawableRes.ic_refresh_black_48dp;
				}
				@Override
				public String getName(Context context) {
					return context.getString(ResourceIds.StringIds.menu_activatesliding);
				}
				@Override
				public boolean isChecked(Context context, View v) {
					DashWidgetDef wdef = getDashWidgetDef();
					if (wdef != null) {
						String value = wdef.params.get(PARAM_AUTOSWIPE);
						if (value != null && value.equals("true"))
							return true;
						else
							return false;
					}
					return false;
				}
				@Override
				public boolean onClick(IHDevActivity activity, View v) {
					// Flips the stored value ("true" becomes "false" and otherwise "true"); the
					// reload applies it on the next attach.
					setDashWidgetParam(PARAM_AUTOSWIPE, isChecked(activity, v) ? "false" : "true");
					saveAndReloadDashDefs();
					return true;
				}
			};

		items.add(autoSlideItem);

		return items;
	}
	
	/**
	 * Shows the name of the sensor at the given page; a custom "name" parameter always wins and is
	 * never overwritten here.
	 */
	private void changeName(int position) {
		if (mParams.get("name") != null)
			return;
		
		TextView nameView = (TextView) findViewById(ResourceIds.ViewIds.device_name);
		if (nameView != null) {
			String paramVal = null;
			try {
				// A position outside mUnits is logged and leaves the title unchanged.
				paramVal = mUnits.get(position);
			} catch (Exception e) {
				IHUtils.logError(TAG, "No item found for : " + position, e);
			}
			if (paramVal != null) {
				String[] tmp = paramVal.split("##IHSPLIT##");
				
				ADevSensor sensor = (ADevSensor) mIHm.findDeviceFromUniqueID(tmp[0]);
	        	if (sensor != null)
	        	{
					nameView.setText(sensor.getName());
	        	}
			}
		}
	}
	
	/**
	 * Stops auto swipe and pager paging before editing, so pages don't move while the widget is
	 * dragged.
	 */
	@Override
	public void enterEditMode(OnTouchListener swipeView) {
		disableAutoSwipe();
		if (myPager != null)
			myPager.setStopPaging(true);
		super.enterEditMode(swipeView);
	}
	
	private void enableAutoSwipe() {
		if (swipeViewsHandler != null) {
			autoSwipeActived = true;
			// Any pending run is removed first so repeated calls never start a second chain of
			// posts.
			swipeViewsHandler.removeCallbacks(swipeViewsRunnable);
			swipeViewsHandler.postDelayed(swipeViewsRunnable, 3000);
		}
	}

	private void disableAutoSwipe() {
		if (swipeViewsHandler != null) {
			swipeViewsHandler.removeCallbacks(swipeViewsRunnable);
			autoSwipeActived = false;
		}
	}
    
    /**
     * Advances one page and wraps to the first: with 3 units the pages go 0, 1, 2, 0. It reposts
     * itself every time, even when it skips the move, so the chain only ends through
     * disableAutoSwipe.
     */
    Runnable swipeViewsRunnable = new Runnable() {

    	@Override
    	public void run() {
    		
    		if (!isInEditMode() && myPager != null && mUnits != null && mUnits.size() > 1) {
	    		int currentViewPage = myPager.getCurrentItem();
	    		int i = 0;
	    		// The last page, or an invalid current index, falls back to page 0.
	    		if (currentViewPage > -1 && currentViewPage < mUnits.size() - 1) {
	    			i = currentViewPage + 1;
	    		}
	    		myPager.setCurrentItem(i, true);
    		}

    		// Run again in 3 seconds
    		swipeViewsHandler.postDelayed(this, 3000);
    	}
    };
}

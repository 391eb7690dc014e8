/*
 * Gives ADetailsSecurity its two icons, wid2_fire_off for the untripped state and wid2_fire_on for
 * the tripped state; the class overrides nothing else, so all layout and update logic comes from
 * that base class.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.devices.IHDevice;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsSmoke extends ADetailsSecurity
{

    /**
	 * Debug tag.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "DetailsSmoke";
	
	/**
	 * Constructor, just initializing variables.
	 */
	public DetailsSmoke(IHDevice mDevice, IHListControl mExtension)
	{
		super(mDevice, mExtension);
	}
	
	@Override
    int getUntrippedIcon()
	{
		return DrawableRes.wid2_fire_off;
	}
	
	@Override
	int getTrippedIcon()
	{
		return DrawableRes.wid2_fire_on;
	}

}

/*
 * Shows a device's variables as one text block, with one "name = value" line per name in the order
 * getNamesSet iterates them, or "..." when there are none. startView sets the title and then calls
 * updateView to fill the block.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.devices.DevVariables;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsVariables extends IHSmartDetailsView
{
	
	public DetailsVariables(IHDevice device, IHListControl parent)
	{
		super(device, parent);
	}
	
	@Override
	public int getLayoutId()
	{
		return LayoutIds.smartwatch2_details_variables;
	}

    @Override
    public void startView()
    {
        super.startView();
        Bundle[] layoutData = new Bundle[1];
        Bundle b0 = new Bundle();
        b0.putInt("layout_reference", ViewIds.title);
        b0.putString("text_from extension", mDevice.getName());
        layoutData[0] = b0;
        mExtension.ihShowLayout(this.getLayoutId(), layoutData);

        updateView();
    }

    @Override
    public void updateView()
    {
    	DevVariables devVars = (DevVariables) mDevice;
        String txtValues = "";

    	if (devVars.getNamesSet().size() > 0)
    	{
    		for (String n : devVars.getNamesSet())
    		{
    			// Each line ends with a newline, so the whole text also ends with one; the value
    			// is looked up by the same name in getKeyValues.
    			txtValues += (n + " = " + devVars.getKeyValues().get(n) + "\n");
    		}
    		mExtension.ihSendText(ViewIds.txtval1, txtValues);
    	}
    	else
    	{
    		mExtension.ihSendText(ViewIds.txtval1, "...");
    	}
    }
    
    @Override
    public void stopView()
    {
    	// Nothing for now
    }

}

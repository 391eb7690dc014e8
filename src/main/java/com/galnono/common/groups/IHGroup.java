package com.galnono.common.groups;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * A group entity.    
 */
public class IHGroup implements Comparable<IHGroup> {
	private int mSortId = 0;
	/**
	 * mName stays empty until setName is called.
	 */
	private String mUniqueId = "";
	private String mName = "";
	private boolean hidden = false;

	IHMain mIHm;
	IHConnector mConn;

	/**
	 * Instantiates a new IHGroup entity from specified manager, unique ID and connector.
	 * 
	 * @param mIHm the manager
	 * @param name the unique ID
	 * @param conn the connector
	 */
	public IHGroup(IHMain mIHm, String name, IHConnector conn) {
		this.mIHm = mIHm;
		this.mUniqueId = name;	 
		this.mConn = conn;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext());
		ArrayList<String> hiddenGroups = IHUtils.loadStringList(mIHm.getContext(), prefs, "HIDDEN_GROUPS");
		if(hiddenGroups != null && hiddenGroups.contains(mUniqueId)) {
			setHidden(true);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(IHGroup grp) {
		// This orders groups by descending sort ID. With sort IDs 1 and 5, comparing 1 to 5
		// returns 1, so a sorted list reads 5, 1.
		int cmpId = grp.getSortId();
		if(cmpId < mSortId) {
			return -1;
		}
		else {
			if(cmpId == mSortId) {
				return 0;
			}
			else {
				return 1;
			}
		}
	}

	/**
	 *  Gets the connector for this group.
	 * @return the connector
	 */
	public IHConnector getConnector() {
		return mConn;
	}

	/**
	 * Gets the devices associated to this group.
	 *
	 * @param includeHidden include hidden devices or not
	 * @return the list of devices
	 */
	public ArrayList<IHDevice> getDevices(boolean includeHidden) {
		// Iteration holds the manager's device list lock, so code that locks the same list cannot
		// change it mid-loop. A device that throws is skipped, and the result is always a new
		// list.
		ArrayList<IHDevice> tmpDevs = new ArrayList<IHDevice>();

		List<IHDevice> devices = mIHm.getDevices();

		tmpDevs.clear();
		synchronized(devices) {
			for(IHDevice iDev : devices) {
				try {
					if(iDev.getGroups().contains(this)) {
						if(!iDev.isHidden() || includeHidden) {
							tmpDevs.add(iDev);
						}
					}
				}
				catch (Exception e) {}
			}
		}

		return tmpDevs;
	}

	/**
	 * Gets devices associated to this group filtered by class.
	 *
	 * @param classType the class type
	 * @param includeHidden include hidden devices or not
	 * @return the list of filtered devices
	 */
	public ArrayList<IHDevice> getDevicesByClass(Class<?> classType, boolean includeHidden) {
		// A null classType disables the class filter. Unlike getDevices, exceptions from a device
		// propagate.
		ArrayList<IHDevice> tmpDevs = new ArrayList<IHDevice>();

		List<IHDevice> devices = mIHm.getDevices();


		tmpDevs.clear();
		synchronized(devices) {
			for(IHDevice iDev : devices) {

				if(iDev.getGroups().contains(this) && (classType == null || classType.isInstance(iDev)) && (!iDev.isHidden() || includeHidden)) {
					tmpDevs.add(iDev);
				}
			}
		}
		return tmpDevs;
	}

	/**
	 * Gets this group devices filtered by type.
	 *
	 * @param searchType the search type
	 * @param includeHidden include hidden devices or not
	 * @return the list of devices
	 */
	public ArrayList<IHDevice> getDevicesByType(int searchType, boolean includeHidden) {
		// The type must match exactly. Hidden devices are kept only when includeHidden is true.
		ArrayList<IHDevice> tmpDevs = new ArrayList<IHDevice>();

		List<IHDevice> devices = mIHm.getDevices();

		tmpDevs.clear();
		synchronized(devices) {
			for(IHDevice iDev : devices) {

				if(iDev.getGroups().contains(this) && iDev.getType() == searchType) {
					if(!iDev.isHidden() || includeHidden) {
						tmpDevs.add(iDev);
					}
				}
			}
		}
		return tmpDevs;
	}

	/**
	 * Gets this group's name.
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Gets this group's sort order in lists.
	 *
	 * @return the sort order
	 */
	public int getSortId() {
		return mSortId;
	}

	/**
	 * Gets this group's unique ID.
	 * @return the unique ID
	 */
	public String getUniqueId() {
		return mUniqueId;
	}

	/**
	 * returns true if this group is hidden.
	 *
	 * @return true, if is hidden
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Sets the hidden option for this group.
	 *
	 * @param hidden the new hidden
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Sets the group name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		mName = name;
	}
}

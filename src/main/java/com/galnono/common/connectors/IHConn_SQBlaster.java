/*
 * Connects the app to SQBlaster IR gateways. It reads XML configuration files stored in a folder
 * named after the connector's unique id, turns channel-list view controllers into multi-switch
 * devices and device configurations into AV devices, and sends IR commands as HTTP POSTs.
 * getGroups must run before getDevices, because getDevices builds nothing unless the group with id
 * mPrefix+"G_"+sqDeviceId already exists. Parsed configuration is cached in fields and reused by
 * later getDevices calls. Each channel value carries a prebuilt SQBlast, and sending it looks up
 * the gateway's IP in preferences and posts one command per IR datum on a background task.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.galnono.common.CustomAction;
import com.galnono.common.AppLog;
import com.galnono.common.DrawableResIds;
import com.galnono.common.StringResIds;
import com.galnono.common.XmlResIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.sqblaster.SQBlast;
import com.galnono.common.connectors.sqblaster.SQChannelLists;
import com.galnono.common.connectors.sqblaster.SQControlPad;
import com.galnono.common.connectors.sqblaster.SQControlPads;
import com.galnono.common.connectors.sqblaster.SQControlPanel;
import com.galnono.common.connectors.sqblaster.SQDevice;
import com.galnono.common.connectors.sqblaster.SQDeviceConfiguration;
import com.galnono.common.connectors.sqblaster.SQDeviceConfigurations;
import com.galnono.common.connectors.sqblaster.SQList;
import com.galnono.common.connectors.sqblaster.SQListEntry;
import com.galnono.common.connectors.sqblaster.SQViewController;
import com.galnono.common.devices.DevAVDevice;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.groups.IHGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * SQBlaster Connector class.
 */
public class IHConn_SQBlaster extends IHConnector implements IMultiSwitchHandler {
	// =============
	// Connector Identity
	public static final String CONN_NAME = "SQBlaster";
	public static final String CONN_SHORTNAME = "SQ";
	public static final int CONN_DESCRIPTION = StringResIds.pref_sqblaster_description;

	public static final Class<?> CONN_WIZARD = com.galnono.common.conf.SQBlasterConfWizardActivity.class;
	public static int CONN_PREFRESOURCE = XmlResIds.prefs_sqblaster;
	// =============

	public static final String PREF_IDENTIFIER = "sqblaster_identifier";
	public static final String PREF_BOXAUTHTOKEN = "sqblaster_boxauthtoken";
	public static final String BOX_API_KEY = "YOUR_SQBLASTER_API_KEY";

	/* Connector Resources */
	public static int CONN_ICON = DrawableResIds.sqblaster_icon;

	static final String TAG = "IHConn_SQBlaster";

	// SQ Configuration
	private SQControlPads sqControlPads = null;
	private SQChannelLists sqChannelLists = null;
	private SQDeviceConfigurations sqDevConfs = null;
	private HashMap<String,SQDevice> sqDevices = null; // key,device
	private String sqDeviceId = null;
	
	/**
	 * Constructor.
	 */
	public IHConn_SQBlaster(IHMain ihm, String uId) {
		super(ihm, uId);
		
		// Filled by getDevices and keyed by device configuration key; a key maps to null when its
		// device file exists but fails to parse.
		sqDevices = new HashMap<String,SQDevice>();
		
		if(Build.VERSION.SDK_INT >= 11) {
			prefFragmentClass = com.galnono.common.conf.SQBlasterPrefsFragment.class;
		}
		
		// Preferences are private to this instance, named by the unique id; getSQBlasterIP reads
		// the gateway IPs from the same store.
		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		sqDeviceId = prefs.getString(PREF_IDENTIFIER, "");
		
		setCommonParameters(prefs);
		// For an identifier "abc" the prefix is "SQ_abc_" and the group id becomes "SQ_abc_G_abc";
		// with no stored identifier the prefix is "SQ__".
		mPrefix = CONN_SHORTNAME + "_" + sqDeviceId + "_";
	}
	
	/**
	 * Gets the Connector name.
	 */
	@Override
	public String getName() {
		return CONN_NAME;
	}

	/**
	 * Gets the Connector Icon resource.
	 */
	@Override
	public int getIconResource() {
		return CONN_ICON;
	}

	/**
	 * Retrieves device configurations from SQ Files.
	 */
	@Override
	public void getDevices(boolean reload) {
		AppLog.info(TAG, "Getting devices...");
		// Without the group from getGroups nothing is built, and mShouldReload is left as it was.
		IHGroup gSQBox = mIHm.findGroupFromUniqueID(mPrefix+"G_"+sqDeviceId);
		if(gSQBox != null) {
			// Check that configuration have been initialized.
			if(sqControlPads == null || sqChannelLists == null || sqDevConfs == null || sqDevices.size() == 0) {
				File configDir = new File(mIHm.getContext().getApplicationContext().getFilesDir(), mUniqueId);
				File controlPadConf = new File(configDir, "PackageControlPads.xml");
				File channelListsConf = new File(configDir, "PackageChannelLists.xml");
				File devicesConf = new File(configDir, "PackageDevices.xml");
				
				// Cleared first so a failed read leaves null rather than an older value; since the
				// three reads share one try, a failure leaves the later ones null, which skips the
				// steps that depend on them.
				sqControlPads = null;
				sqChannelLists = null;
				sqDevConfs = null;
				
				Serializer serial = new Persister();
				if(controlPadConf.exists() && channelListsConf.exists() && devicesConf.exists()) {
					try {
						sqControlPads = serial.read(SQControlPads.class, controlPadConf);
						sqChannelLists = serial.read(SQChannelLists.class, channelListsConf);
						sqDevConfs = serial.read(SQDeviceConfigurations.class, devicesConf);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Read the devices' configurations.
					if(sqDevConfs != null) {
						for(SQDeviceConfiguration devConf : sqDevConfs.sqdevconfs) {
							File devFile = new File(configDir, devConf.key+".xml");
							if(devFile.exists()) {
								SQDevice sqDev = null;
								try {
									sqDev = serial.read(SQDevice.class, devFile);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// A null entry still counts toward sqDevices.size(), so the cache
								// is treated as loaded, and the device is skipped in the creation
								// loop below.
								sqDevices.put(devConf.key, sqDev);
							}
						}
					}
				}
				else {
					AppLog.warn(TAG, "Missing SQblaster files");
				}
			}
			
			if(sqControlPads != null && sqChannelLists != null) {
				// Create the ChannelLists from Remote Control devices.
				for(SQControlPad sqCP : sqControlPads.sqcontrolpads) {
					if(sqCP.sqcontrolpanels != null) {
						for(SQControlPanel sqCPa : sqCP.sqcontrolpanels) {
							if(sqCPa.sqviewcontrollers != null) {
								for(SQViewController sqVC : sqCPa.sqviewcontrollers) {
									// Only list view controllers used for assigning channel lists
									// become multi-switches; every other controller is ignored.
									if(sqVC.control_class.equals("SQListViewControllerControl")
									&& sqVC.pds_vc.equals("SQAssignChannelListViewController")) {
										// The id derives from the list name's hash, so two
										// controllers with the same list name produce the same
										// device id.
										DevMultiSwitch dMS = new DevMultiSwitch(this, mPrefix+"C_"+String.valueOf(sqVC.list_name.hashCode()));
										dMS.setSystemName(sqVC.list_name);
										dMS.setRawId(String.valueOf(sqVC.list_name.hashCode()));
										dMS.setCustomData(sqVC);
										dMS.addGroup(gSQBox);
										dMS.setSortById(false);
										populateChannelListMultiSwitch(dMS, sqVC);
										mIHm.addDevice(dMS);
									}
								}
							}
						}
					}
				}
			}

			// Create the Devices.
			if(sqDevConfs != null) {
				for(SQDeviceConfiguration devConf : sqDevConfs.sqdevconfs) {
					SQDevice sqDev = sqDevices.get(devConf.key);
					if(sqDev != null) {
						DevAVDevice dDev = new DevAVDevice(this, mPrefix+"D_"+devConf.key);
						dDev.setSystemName(devConf.name);
						dDev.setRawId(devConf.key);
						dDev.setCustomData(sqDev);
						dDev.addGroup(gSQBox);
						
						mIHm.addDevice(dDev);
					}
				}
			}
			
			// Counts every device the main object holds for this connector, channel lists and AV
			// devices together.
			setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
			mShouldReload = false;
		}
	}
	
	/**
	 * Creates the group for this box.
	 */
	@Override
	public void getGroups(boolean reload) {
		AppLog.info(TAG, "Getting groups...");
		mShouldReload = false;
		// This id must match the lookup at the top of getDevices.
		IHGroup gSQBox = new IHGroup(mIHm, mPrefix+"G_"+sqDeviceId, this);
		gSQBox.setName(getInstanceName());
		mIHm.addGroup(gSQBox);
	}
	
	/**
	 * Populates Values from Channel Lists for Multi Switches.
	 */
	private void populateChannelListMultiSwitch(DevMultiSwitch dMS, SQViewController sqVC) {
		LinkedHashMap<String,CustomAction> values = new LinkedHashMap<String,CustomAction>();
		File configDir = new File(mIHm.getContext().getApplicationContext().getFilesDir(), mUniqueId);
		// The IR channel, gateway and delay come from the device that the controller's command
		// mapping targets; if that device has no configuration, the switch gets an empty value
		// map.
		SQDeviceConfiguration sqDevConf = getDeviceConfiguration(sqVC.commandmapping.device_key);
		if(sqChannelLists.sqlists != null && sqDevConf != null) {
			for(SQList sqList : sqChannelLists.sqlists) {
				if(sqVC.list_name.equals(sqList.name) && sqList.sqlistentries != null) {
					for(SQListEntry sqLE : sqList.sqlistentries) {
						if(sqLE.ch_number != null && sqLE.name != null) {
							// Only lineup entries become values; entries without a channel number
							// or name were already skipped.
							if(sqLE.entry_type.equals("lineup_type")) {
								// Create only for lineup entries.
								CustomAction cA = new CustomAction(sqLE.ch_number, sqLE.name);
								if(sqLE.icon != null && !sqLE.icon.equals(""))
									cA.setIconFile(new File(configDir, sqLE.icon));
								// Custom Data
								SQBlast sqBlast = new SQBlast();
								sqBlast.key = sqVC.commandmapping.device_key;
								// Each digit of the channel number becomes one IR datum, so
								// channel "12" yields the data for key codes 41 and 42.
								sqBlast.ir_datas = getIrDataFromChannel(sqBlast.key, sqLE.ch_number);
								sqBlast.ch = sqDevConf.ir_channel;
								sqBlast.gateway = sqDevConf.gateway_id;
								try {
									// A non-numeric ms_delay is logged and the delay is not set by
									// this code.
									sqBlast.delay = Integer.parseInt(sqDevConf.ms_delay);
								} catch(Exception e) {
									e.printStackTrace();
								}
								
								cA.setCustomData(sqBlast);
								
								// Keyed by channel number, so a repeated number replaces the
								// earlier action but keeps its original position in the
								// LinkedHashMap.
								values.put(sqLE.ch_number, cA);
							}
						}
					}
				}
			}
		}
		
		dMS.setAvailableValues(values);
	}
	
	/**
	 * Creates an SQBlast Object.
	 */
	private SQBlast createSQBlast(String key, String irData) {
		SQBlast sqBlast = null;
		SQDeviceConfiguration sqDevConf = getDeviceConfiguration(key);
		if(sqDevConf != null) {
			sqBlast = new SQBlast();
			sqBlast.key = key;
			sqBlast.ir_datas = new ArrayList<String>();
			sqBlast.ir_datas.add(irData);
			sqBlast.ch = sqDevConf.ir_channel;
			sqBlast.gateway = sqDevConf.gateway_id;
			try {
				sqBlast.delay = Integer.parseInt(sqDevConf.ms_delay);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return sqBlast;
	}
	
	/**
	 * Linear search that returns the first configuration whose key matches, or null; key must be
	 * non-null because equals is called on it.
	 */
	public SQDeviceConfiguration getDeviceConfiguration(String key) {
		SQDeviceConfiguration sqDevConf = null;
		if(sqDevConfs != null && sqDevConfs.sqdevconfs != null) {
			for(SQDeviceConfiguration tempDevConf : sqDevConfs.sqdevconfs) {
				if(key.equals(tempDevConf.key)) {
					sqDevConf = tempDevConf;
					break;
				}
			}
		}
		return sqDevConf;
	}
	
	/**
	 * Gets IRDatas from Channel name and device key. 
	 */
	private ArrayList<String> getIrDataFromChannel(String key, String channel) {
		SQDevice sqDev = sqDevices.get(key);
		ArrayList<String> irDatas = new ArrayList<String>();
		if(sqDev != null) {
			// Trace for "105": '1' maps to key code 41, '0' to 68 and '5' to 45, giving three IR
			// data in digit order.
			for(int i = 0; i < channel.length(); i++) {
				Character digit = channel.charAt(i);
				irDatas.add(sqDev.getIrDataforKeyCode(getKeyCodeFromNumber(String.valueOf(digit))));
			}
		}
		return irDatas;
	}
	
	/**
	 * Retrieves an SQBlaster IP from existing preferences.
	 */
	final String getSQBlasterIP(String gateway) {
		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		String sqBlasterIP = "";
		// Find the SQBlaster in the list.
		String sqBlasterPrefName = "IP_";
		// Only the part before the first dot is used, so gateway "gw1.local" and gateway "gw1"
		// both read preference "IP_gw1"; an unset entry yields "".
		if(gateway.contains(".")) {
			sqBlasterPrefName += gateway.split("\\.", 2)[0];
		}
		else {
			sqBlasterPrefName += gateway;
		}
		sqBlasterIP = prefs.getString(sqBlasterPrefName, "");
		return sqBlasterIP;
	}
	
	/**
	 * Generic SQBlaster Blast Send function.
	 */
	private boolean sqSendBlast(SQBlast sqBlast) {
		IHAsyncTask<Object,Void,Boolean> task = new IHAsyncTask<Object,Void,Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				// A new client is created for each send and closed in the finally block.
				IHHttpClient httpClient = new IHHttpClient(2000, false);
				
				// Find box IP.
				SQBlast sqBlast = (SQBlast)params[0];
				String url = "docmnd.xml";
				String sqBlasterIP = getSQBlasterIP(sqBlast.gateway);
				// With no stored IP the task gives up before sending any request.
				if(sqBlasterIP.equals("")) {
					AppLog.warn(TAG, "Could not find SQBlaster IP for " + sqBlast.gateway);
					return false;
				}
				
				url = "http://" + sqBlasterIP + "/" + url;
				
				boolean ret = true;
				try {
					for(String irData : sqBlast.ir_datas) {
						// Build HTTP Post to docmnd.xml
						HttpPost post = new HttpPost(url);
						
						// One docommand per IR datum, always with repeat 1 and seq 0, tagged with
						// the device key and IR channel.
						String postData = "<docommand key=\"" + sqBlast.key + "\" repeat=\"1\" seq=\"0\" command=\"IH Channel\" ir_data=\"" + irData + "\" ch=\"" + sqBlast.ch + "\" />";
						
						AppLog.debug(TAG, "Channel Action URL " + url);
						AppLog.debug(TAG, "Channel Action DATA " + postData);
						
						post.setEntity(new StringEntity(postData));
						
						HttpResponse response = httpClient.execute(post);
						// The body is consumed and the status is not checked, so any HTTP reply
						// counts as success.
						response.getEntity().consumeContent();
						
						if(sqBlast.delay != null) {
							// The pause follows every post, including the last one.
							Thread.sleep(sqBlast.delay, 0);
						}
					}
				} catch(Exception e) {
					// The first exception stops the remaining IR data for this blast.
					e.printStackTrace();
					ret = false;
				} finally {
					httpClient.close();
				}
				
				return ret;
			}
		};
		task.launch(sqBlast);
		
		// Returns true as soon as the task is launched; the background result never reaches the
		// caller.
		return true;
	}
	
	@Override
	public boolean setMultiSwitchStatus(DevMultiSwitch device, CustomAction action) {
		// The custom data was attached in populateChannelListMultiSwitch, so the action must be
		// one of that switch's values.
		SQBlast sqBlast = (SQBlast)action.getCustomData();
		AppLog.debug(TAG, "Channel Action : " + action.getId() + " for " + sqBlast.gateway);
		return sqSendBlast(sqBlast);
	}
	
	
	/**
	 * Sends an IR blast for the given device key.
	 */
	public boolean sendSQBlast(String key, String irData) {
		AppLog.debug(TAG, "Blast Action : " + key + " IRData " + irData);
		SQBlast sqBlast = createSQBlast(key, irData);
		// Null means the key has no device configuration, so nothing is sent.
		if(sqBlast == null)
			return false;
		return sqSendBlast(sqBlast);
	}
	
	
	/**
	 * Gets the key code corresponding to a digit.
	 */
	private static String getKeyCodeFromNumber(String key) {
		String kc = "";
		try {
			int keyInt = Integer.parseInt(key);
			// Digits 1 to 9 map to codes 41 to 49 and 0 maps to 68; a non-digit fails to parse, is
			// logged, and yields "".
			if(keyInt >= 1 && keyInt <= 9)
				kc = String.valueOf(keyInt+40);
			else
				kc = "68";
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		
		return kc;
	}

	/**
	 * Leaves the parsed SQ configuration in place; it is re-read only when one of its parts is
	 * null or the device map is empty.
	 */
	@Override
	public void clearCache() {
		
	}

}

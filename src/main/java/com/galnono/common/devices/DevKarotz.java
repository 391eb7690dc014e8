/*
 * Models a speaking actuator that collects predefined phrases, keeps a flag for free text (true by
 * default) and forwards text from the UI to a connector that handles speech.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IKarotzSpeechHandler;
import com.galnono.common.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class DevKarotz extends IHDevice {
	private static final String TAG = "IH_" + DevKarotz.class.getSimpleName();

	private ArrayList<String> predefText = new ArrayList<String>();
	private boolean canSayFreeText = true;

	/************************************************************************
	 * Constructor, getters / setters
	 ************************************************************************/

	public DevKarotz(IHConnector conn, String name) {
		super(conn, name);
		// Marked as an actuator whose status is known from the start.
		setType(DEVTYPE_ACTUATOR);
		setStatusUnknown(false);
	}

	public void addPredefinedText(String text) {
		predefText.add(text);
	}
	
	public boolean canSayFreeText() {
		return canSayFreeText;
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_KAROTZ.list, 0);
	}

	/**
	 * @return the predefText
	 */
	public List<String> getPredefinedText() {
		// Returns the same list that addPredefinedText appends to, so callers see later additions.
		return predefText;
	}

	/************************************************************************
	 * Play
	 ************************************************************************/

	public void sayFromUI(String textToSay) {
		// Text is sent only when the connector passes checkConnector for IKarotzSpeechHandler,
		// which makes the cast below valid; otherwise the call does nothing.
		if (checkConnector(IKarotzSpeechHandler.class)) {
			IKarotzSpeechHandler karotzConn = (IKarotzSpeechHandler) mConn;
			karotzConn.karotzSay(this, textToSay);
			// The analytics event is recorded after the text is handed to the connector.
			AnalyticsTracker.getInstance().trackKarotzSay(this);
		}
	}


	public void setCanSayFreeText(boolean v) {
		this.canSayFreeText = v;		
	}
}

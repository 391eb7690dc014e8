/*
 * Holds a media player's state (title, artist, thumbnail, volume, playback position, mute and
 * play/pause) plus three capability flags, and reports changes to observers. Updates arriving from
 * the box go through setItem, setMuted, setStatusPlayer and the two-argument volume and progress
 * setters. Each of these marks the object changed only when a value differs, then notifies once.
 * The ...FromUI methods update local state first, then call changedByUI, then forward the value
 * through the connector's IPlayerHandler. sendActionToBox does the same for named actions.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IPlayerHandler;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.IHUtils;

import java.util.HashMap;

public class DevPlayer extends IHDevice {
	private static final String TAG = "IH_DevPlayer";
	public String curArtist;
	public String curTitle;
	public String curThumbnail;
	public Double curVolumeValue;
	public Double curCurrentTime;
	public Double curTotalTime;
	public Boolean curmuted;
	public boolean setTimeAble = true;
	public boolean volumeControllable = true;
	public boolean mutable = true;
	public boolean curStatusPlayer ;
	
	/* Constructor */
	public DevPlayer(IHConnector connector, String systemName) {
		super(connector, systemName);
		setType(DEVTYPE_ACTUATOR);
		// -1.0 is the "no value yet" marker that setPlayerVolumeValue compares against; time and
		// total start the same way.
		curVolumeValue = -1.0;
		curCurrentTime = -1.0;
		curTotalTime = -1.0;
		curmuted = false;
		curStatusPlayer = false;
	}

	/* Fetch the current artist */
	public String getArtist() {
		return curArtist;
	}
	
	/* Fetch the current Progress time */
	public Double getCurrentTimeValue() {
		return curCurrentTime;
	}

	/* Icons */
	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_PLAYER.list, 0);
	}

	/* Fetch the current muted status */
	public Boolean getMuted() {
		return curmuted;
	}

	/* Fetch the current play or pause status */
	public boolean getStatusPlayer() {
		return curStatusPlayer;
	}

	/* Fetch the current thumbnail */
	public String getThumbnail() {
		return curThumbnail;
	}

	/* Fetch the current title */
	public String getTitle() {
		return curTitle;
	}
	
	/* Fetch the current total time */
	public Double getTotalTimeValue() {
		return curTotalTime;
	}

	/* Fetch the current volume value */
	public double getVolumeValue() {
		return curVolumeValue;
	}

	public boolean isMutable() {
		return mutable;
	}

	/* Fetch the timeable value state */
	public boolean isSetTimeAble() {
		return setTimeAble;
	}

	public boolean isVolumeControllable() {
		return volumeControllable;
	}

	/* Generate an action to be sent to Box */
	public Boolean sendActionToBox(String action) {
		// Local state is changed before the connector is called. "Mute" flips muted. "Pause" flips
		// play status, so it also resumes. "Play" only sets playing. Any other string is forwarded
		// with no local effect. Returns false when the action is null or the connector lacks
		// IPlayerHandler.
		if(checkConnector(IPlayerHandler.class) && action != null) {
			if(action.equals("Mute")) setMuted(!getMuted());
			else if(action.equals("Pause")) setStatusPlayer(!getStatusPlayer());
			else if(action.equals("Play")) {
				if(!getStatusPlayer()) setStatusPlayer(true);
			}
		
			IHUtils.logDebug(TAG, "Set action player " + getSystemName() + " to " + action);
			AnalyticsTracker.getInstance().trackPlayer(DevPlayer.this);
			return ((IPlayerHandler)mConn).setPlayerAction(this, action);
		} else {
			return false;
		}
	}
	
	/* Generate a Progressbar value to be sent to Box */
	public Boolean sendProgresslevelToBox(Double pTemp) {
		if(checkConnector(IPlayerHandler.class)){
			AnalyticsTracker.getInstance().trackPlayer(DevPlayer.this);
			IHUtils.logDebug(TAG,  "Set Player progress" + getSystemName() + " to " + pTemp + " s");
			return ((IPlayerHandler)mConn).setPlayerProgressSliderValue(this, pTemp);
		} else {
			return false;
		}
	}
	
	/* Generate a Volume value to be set to Box */
	public Boolean sendVolumelevelToBox(Double pTemp) {
		if (checkConnector(IPlayerHandler.class)) {
			AnalyticsTracker.getInstance().trackPlayer(DevPlayer.this);
			IHUtils.logDebug(TAG, "set Volume device " + getSystemName() + " to " + pTemp);
			return ((IPlayerHandler)mConn).setPlayerVolumeSliderValue(this, pTemp);
		} else {
			return false;
		}
	}

	/* Update the item */
	public void setItem(HashMap<String, Object> item) {
		// Casts throw ClassCastException if a value is not a String. Title and artist are
		// required, but a missing thumbnail still lets the update through.
		String newTitle = (String)item.get("title");
		String newArtist = (String)item.get("artist");
		String newThumbnail = (String)item.get("thumbnail");
		if(newTitle == null || newArtist == null) return;
		
		if(curTitle == null || !curTitle.equals(newTitle)) {
			curTitle = newTitle;
			setChanged();
		}

		if(curArtist == null || !curArtist.equals(newArtist)) {
			curArtist = newArtist;
			setChanged();
		}

		// While curThumbnail is null this branch always runs, so a feed with no thumbnail marks
		// the device changed on every call.
		if(curThumbnail == null || !curThumbnail.equals(newThumbnail)) {
			curThumbnail = newThumbnail;
			setChanged();
		}

		// A single notification covers any combination of title, artist and thumbnail changes.
		if(hasChanged()) notifyObservers();
	}

	/* Set the current mutable value */
	public void setMutable(boolean mutable) {
		this.mutable = mutable;
	}

	/* Set the current muted value */
	public void setMuted(Boolean muted) {
		if(curmuted != muted) {
			curmuted = muted;
			setChanged();
		}
		if(hasChanged()) notifyObservers();
	}

	@Override
	public void setParam(String key, String val) {
		if(key != null && val != null) {
			// Any value other than exactly "true" sets the flag to false. super.setParam still
			// receives every key, including these three.
			if(key.equals("settimeable")) setSetTimeAble(val.equals("true"));
			else if(key.equals("volumecontrollable")) setVolumeControllable(val.equals("true"));
			else if(key.equals("mutable")) setMutable(val.equals("true"));
		}
		super.setParam(key, val);
	}
	

	/* Update the current Progress time value */
	public void setPlayerProgressValue(Double currentTime, Double totalTime){
		setPlayerProgressValue(currentTime, totalTime, false);
	}
	

	public void setPlayerProgressValue(Double currentTime, Double totalTime, Boolean fromUI) {
		// == compares Double references. setPlayerProgressValueFromUI passes curCurrentTime
		// itself, so when a time is stored that call lands here, finds the values equal and
		// changes nothing. A box update (fromUI false) is applied only when the time differs and
		// changedByBox() returns true.
		if((curCurrentTime != null && currentTime == curCurrentTime) || !fromUI ) {
			if((curCurrentTime == null || !curCurrentTime.equals(currentTime))) {
				if(changedByBox()) {
					// A null argument keeps the stored value, so total time can survive an update
					// that only carries the current time.
					if(currentTime != null) curCurrentTime = currentTime;
					if(totalTime != null) curTotalTime = totalTime;
					setChanged();
				}			
			}
		} else {
			if(currentTime != null) curCurrentTime = currentTime;
			if(totalTime != null) curTotalTime = totalTime;
			setChanged();
		}
		if(hasChanged()) notifyObservers();
	}
	

	/* Set Progressbar value from the UI */
	public void setPlayerProgressValueFromUI(Double value){
		// Passes the stored values, not the slider value. The new position reaches the box only
		// through sendProgresslevelToBox, and local progress moves once the box reports it back.
		setPlayerProgressValue(curCurrentTime, curTotalTime, true);
		changedByUI();
		sendProgresslevelToBox(value);
	}

	/* Update the current volume value */
	public void setPlayerVolumeValue(Double volume){		
		setPlayerVolumeValue(volume, false);
	}
		
	public void setPlayerVolumeValue(Double volume, Boolean fromUI){
		// A UI value that differs from the stored one, or arrives while nothing is stored, takes
		// the else branch and is stored at once. Box values, and UI values equal to the stored
		// one, are applied only when they differ and changedByBox() allows it. Example: stored
		// 40.0, UI sends 55.0, which is stored and notified; the box then echoes 55.0, which is
		// equal, so nothing happens.
		if((curVolumeValue != -1.0 && curVolumeValue.equals(volume)) || !fromUI) {
			if(((curVolumeValue == -1.0 || !curVolumeValue.equals(volume)))) {
				if(changedByBox()) {
					curVolumeValue = volume;
					setChanged();
				}			
			}
		} else {
			curVolumeValue = volume;
			setChanged();
		}
		if(hasChanged()) notifyObservers();
	}
	
	/* Send a Volume value to be set */
	public void setPlayerVolumeValueFromUI(Double value){
		// Local value first, then changedByUI, then the send, so the echo from the box is filtered
		// by changedByBox.
		setPlayerVolumeValue(value, true);
		changedByUI();
		sendVolumelevelToBox(value);
	}

	/* Set the timeable value */
	public void setSetTimeAble(boolean setTimeAble) {
		this.setTimeAble = setTimeAble;
	}

	/* Set the playing status */
	public void setStatusPlayer(boolean statusPlayer) {
		// Notifies only on a real transition between playing and paused.
		if(curStatusPlayer != statusPlayer) {
			curStatusPlayer = statusPlayer;
			setChanged();
		}
		if(hasChanged()) notifyObservers();
	}
	
	/* Set the Volume Control status */
	public void setVolumeControllable(boolean volumeControllable) {
		this.volumeControllable = volumeControllable;
	}
}

/*
 * Base model for a device reached through a connector, extending Observable so that views are told
 * when its state changes. The constructor reads the hidden and favorite device lists and the
 * custom name from the default SharedPreferences, keyed by the unique id. Value setters raise the
 * Observable changed flag, and the overridden setChanged also marks the status as known. Group
 * membership, including favorites, is a list of IHGroup objects resolved through IHMain. Custom
 * actions go to the connector only when it implements ICustomActionHandler.
 */
package com.galnono.common.devices;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.github.leonardoxh.fakesearchview.SearchItem;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.CustomActionParamsDialog;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.ResultCallback;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.ICustomActionHandler;
import com.galnono.common.groups.IHGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;

public abstract class IHDevice extends Observable implements SearchItem  {
    private static final String TAG = "IH_IHDevice";
    
    /**
     * Free-form string parameters set through setParam; the "antiFlipFlop" key is also mirrored
     * into mAntiFlipFlop.
     */
    private HashMap<String,String> devParams = new HashMap<String,String>();
    
    protected int mDefaultDeviceIcon = ResourceIds.DrawableRes.wid_outlet;

    public static final int DEVTYPE_SENSOR = 0;
    public static final int DEVTYPE_ACTUATOR = 1;
    public static final int DEVTYPE_CAMERA = 2;
    public static final int DEVTYPE_SECURITY = 3;
    public static final int DEVTYPE_SCENE = 4;
    public static final int DEVTYPE_SERVICE = 5;
    public static final int DEVTYPE_MAP = 6;
    
    /**
     * -1 means no type has been set yet; the DEVTYPE_ constants above hold 0 to 6.
     */
    private int mDevType = -1;
    private String mUniqueId = "";
    private String systemName = "";
    private String customName = "";
    private String description = null;
    protected IHConnector mConn;
    private String mRawId = "";
    private List<IHGroup> mGroups = new ArrayList<IHGroup>();
    private Object customData = null;
    /**
     * Epoch milliseconds; 0 or less means never changed, and getLastChanged then returns null.
     */
    protected long lastChanged = 0;
    private boolean hidden = false;
    /**
     * Starts true and is cleared by the first setChanged call.
     */
    private boolean statusUnknown = true;
    private List<CustomAction> customActions = new ArrayList<CustomAction>();
    /**
     * Only checked for null: non-null means a UI change is still waiting to absorb the next box
     * change.
     */
    protected Long mLastUIChange = null;
    protected boolean mAntiFlipFlop = false;
    private boolean mSetStatusOnUI = true;
    /**
     * -1 means unknown; getCustomDetails shows the battery only when the level is 0 or more.
     */
    protected int batteryLevel = -1;
    
    IHMain mIHm;

    public IHDevice(IHConnector conn, String devId) {
        mIHm = conn.getIHMain();
        mConn = conn;
        mUniqueId = devId;
        mGroups.clear();
        
        // Hidden and favorite state come from persisted id lists, so they survive restarts and are
        // applied before any connector updates.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext());
        ArrayList<String> hiddenSet = IHUtils.loadStringList(mIHm.getContext(), prefs, "HIDDEN_DEVICES");
        if(hiddenSet != null && hiddenSet.contains(mUniqueId)) {
            setHidden(true);
        }
        ArrayList<String> favSet = IHUtils.loadStringList(mIHm.getContext(), prefs, "FAV_DEVICES");
        if(favSet != null && favSet.contains(mUniqueId)) {
            setFavorite(true);
        }
        
        customName = retrieveCustomName(prefs);
    }
    
    /**
     * Also assigns the customName field as a side effect. Example: for id "IC_5" it reads
     * "IC_5_CUSTOM_NAME", then "IC_IC_5_CUSTOM_NAME"; a hit on the second key is rewritten under
     * the first and the old key is removed. Ids already starting with "IC_IC_" skip the second
     * lookup.
     */
    private String retrieveCustomName(SharedPreferences prefs) {
        // First, try without prepending "IC_"
        customName = prefs.getString(mUniqueId + "_CUSTOM_NAME", null);
        if(customName == null && mUniqueId.startsWith("IC_") && !mUniqueId.startsWith("IC_IC_")) {
            // If not found, try prepending "IC_"
            customName = prefs.getString("IC_" + mUniqueId + "_CUSTOM_NAME", null);
            if(customName != null) {
                // Migrate it
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(mUniqueId + "_CUSTOM_NAME", customName);
                editor.remove("IC_" + mUniqueId + "_CUSTOM_NAME");
                editor.commit();
            }
        }
        return customName;
    }

    public void addCustomAction(CustomAction a) {
        if(customActions != null) {
            customActions.add(a);
        }
    }
    
    /**
     * Returns whether membership changed, so adding the same group twice leaves a single entry and
     * returns false.
     */
    public Boolean addGroup(IHGroup g) {
        if(mGroups.contains(g)) {
            return false;
        }
        mGroups.add(g);
        return true;
    }
    
    /**
     * Returns false exactly once after changedByUI recorded a change, so the box echo of a UI
     * command does not toggle the widget back. The stored timestamp's value is not compared, only
     * whether it is set.
     */
    protected boolean changedByBox() {
        // Ignore one box change following a UI change when anti flip-flop is on
        if(mAntiFlipFlop && mLastUIChange != null) {
            mLastUIChange = null;
            IHUtils.logDebug(TAG, "IGNORING Changed value on device " + getName());
            return false;
        }
        return true;
    }
    
    protected void changedByUI() {
        // Keep track of last UI change
        if(mAntiFlipFlop) {
            mLastUIChange = new Date().getTime();
        }
    }
    
    protected boolean checkConnector(Class<?> c) {
        return (mConn != null && c.isInstance(mConn));
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public IHConnector getConnector() {
        return mConn;
    }
    
    public List<CustomAction> getCustomActions() {
        return customActions;
    }
    
    public abstract int getDefaultDeviceIcon();
    
    public Object getCustomData() {
        return customData;
    }
    
    /**
     * A LinkedHashMap keeps the display order: battery first, then last change. Example: a level
     * of 80 adds "80%", and a lastChanged of 0 adds no date entry.
     */
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String,String> customDetails = new LinkedHashMap<String,String>();
        Integer batteryLevel = getBatteryLevel();
        if(batteryLevel >= 0) {
            customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.menu_batterylevel), batteryLevel + "%");
        }
        Date lastChange = getLastChanged();
        if(lastChange != null) {
            // Times under a minute are shown in seconds. Dates older than a day are shown in full
            // rather than as a relative string.
            String lastChangeStr = String.valueOf(DateUtils.getRelativeDateTimeString(mIHm.getContext(), 
                    lastChange.getTime(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            customDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.menu_lastchange), lastChangeStr);
        }
        return customDetails;
    }
    
    public String getCustomName() {
        return customName;
    }

    public String getDescription() {
        return description;
    }

    public List<IHGroup> getGroups() {
        return mGroups;
    }

    public Date getLastChanged() {
        return lastChanged<=0 ? null : new Date(lastChanged);
    }

    /**
     * A custom name, even an empty one, takes precedence; the system name is used only when no
     * custom name is stored.
     */
    public String getName() {
        if(customName != null) {
            return customName;
        } else {
            return systemName;
        }
    }

    public String getParam(String key) {
        // The "antiFlipFlop" key is answered from the field, not from devParams, so it reads
        // "false" even if it was never set.
        if(key != null && key.equals("antiFlipFlop")) {
            return mAntiFlipFlop ? "true" : "false";
        } else if(devParams.containsKey(key)) {
            return devParams.get(key);
        }
        return null;
    }

    public String getRawId() {
        return mRawId;
    }

    public String getSystemName() {
        return systemName;
    }

    public int getType() {
        return mDevType;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public boolean hasCustomActions() {
        return customActions != null && customActions.size() > 0;
    }
    
    public boolean isFavorite() {
        // "IH_1_G_1" is the group id that setFavorite also uses, so favorites are ordinary group
        // membership.
        return isMemberOf("IH_1_G_1");
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isMemberOf(String groupUniqueId) {
        // Returns false when IHMain knows no group with that id.
        IHGroup o = mIHm.findGroupFromUniqueID(groupUniqueId);
        return (o!=null && mGroups.contains(o));
    }
    public boolean isSetStatusOnUI() {
        return mSetStatusOnUI;
    }
    public boolean isStatusUnknown() {
        return statusUnknown;
    }

    public boolean launchCustomAction(CustomAction a) {
        return launchCustomAction(a, null);
    }
    public boolean launchCustomAction(final CustomAction a, Activity parent) {
        if(checkConnector(ICustomActionHandler.class)) {
            // When the action has parameters, the dialog collects them and the handler runs later
            // in the callback. This call then returns false straight away, whatever the later
            // outcome.
            if(a.getParams().size() > 0) {
                CustomActionParamsDialog dialog = new CustomActionParamsDialog(parent, a);
                dialog.setResultListener(new ResultCallback() {
                    @Override
                    public void onResult(boolean success, String extra) {
                        if(success) {
                            AnalyticsTracker.getInstance().trackCustom(IHDevice.this);
                            ((ICustomActionHandler) mConn).launchCustomAction(IHDevice.this, a, extra);
                        }
                    }
                });
                dialog.show();
            } else {
                AnalyticsTracker.getInstance().trackCustom(this);
                return ((ICustomActionHandler) mConn).launchCustomAction(this, a, null);
            }
        }
        return false;
    }
    
    @Override
    public boolean match(CharSequence constraint) {
        String name = getName();
        // Case-insensitive substring match on the displayed name; a device whose name is null
        // never matches.
        return name != null && name.toLowerCase().contains(constraint.toString().toLowerCase());
    }
    
    /**
     * Returns false when the group was not a member, mirroring addGroup.
     */
    public Boolean removeGroup(IHGroup g) {
        if(!mGroups.contains(g)) {
            return false;
        }
        mGroups.remove(g);
        return true;
    }
    
    public void setAntiFlipFlop(boolean antiFlipFlop) {
        mAntiFlipFlop = antiFlipFlop;
    }
    
    /**
     * Negative values are rejected and logged without storing. Values above 100 are clamped: 150
     * becomes 100, and if the stored level is already 100 no change is signaled.
     */
    public void setBatteryLevel(Integer batteryLevel) {
        if(batteryLevel < 0) {
            IHUtils.logErrorMessage(TAG, "Battery level < 0 !!!");
            return;
        } else {
            if(batteryLevel > 100) {
                batteryLevel = 100;
            }
            if(batteryLevel != this.batteryLevel) { // New value
                this.batteryLevel = batteryLevel;
                setChanged();
            }
        }
        
        // Also flushes a changed flag left raised by an earlier call.
        if(hasChanged()) {
            notifyObservers();
        }
    }
    /**
     * On a device still marked unknown, setStatusUnknown(false) notifies observers once by itself.
     * The flag is then raised again, so the caller's own notifyObservers produces a second
     * notification.
     */
    @Override
    public void setChanged() {
        setStatusUnknown(false);
        super.setChanged();
    }
    
    public void setCustomData(Object customData) {
        this.customData = customData;
    }
    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public void setFavorite(boolean favorite) {
        IHGroup favGroup = mIHm.findGroupFromUniqueID("IH_1_G_1");
        if(favorite) {
            addGroup(favGroup);
        } else {
            removeGroup(favGroup);
        }
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    
    /**
     * Persists the id in the hidden list. setHidden(true) runs only when the id was not already
     * listed; when it was, the in-memory flag is left as it is.
     */
    public void setHiddenFromBox() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext());
        ArrayList<String> hiddenSet = IHUtils.loadStringList(mIHm.getContext(), prefs, "HIDDEN_DEVICES");
        if(!hiddenSet.contains(getUniqueId())) {
            hiddenSet.add(getUniqueId());
            IHUtils.saveStringList(mIHm.getContext(), prefs, "HIDDEN_DEVICES", hiddenSet);
            setHidden(true);
        }
    }

    public void setLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    /**
     * Null keys or values skip the special handling but are still stored in devParams.
     * antiFlipFlop is enabled only by the exact string "true".
     */
    public void setParam(String key, String value) {
        if(key != null && value != null) {
            if(key.equals("antiFlipFlop")) {
                setAntiFlipFlop(value.equals("true"));
            } 
            
            if(key.equals("defaultIcon")) {
                // Only a defaultIcon that differs from the stored one signals observers, so
                // repeating the same value does not redraw.
                if(!value.equals(devParams.get(key))) {
                    setChanged();
                }
            }
        }
        devParams.put(key, value);
        
        if(hasChanged()) {
            notifyObservers();
        }
    }

    public void setRawId(String rawId) {
        mRawId = rawId;
    }
    public void setSetStatusOnUI(boolean setStatusOnUI) {
        this.mSetStatusOnUI  = setStatusOnUI;
    }
    /**
     * super.setChanged is used because the overridden setChanged calls setStatusUnknown(false),
     * which would immediately undo a switch to unknown. Observers are notified only when the value
     * actually flips.
     */
    public void setStatusUnknown(boolean statusUnknown) {
        if(this.statusUnknown != statusUnknown) {
            this.statusUnknown = statusUnknown;
            super.setChanged();
            if(hasChanged()) {
                notifyObservers();
            }
        }
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public void setType(int devType) {
        mDevType = devType;
    }
}

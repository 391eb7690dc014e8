/*
 * Keeps a set of named variables for one device, keyed by variable id in insertion order, each
 * with a name and a string value. An id must first be registered through setNameForId before
 * setValueForId can store a value for it; an unknown id is only logged. Both setters mark the
 * device changed and notify observers when the name or value differs.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.IHUtils;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * A custom device type for displaying IHVariables
 */

public class DevVariables extends IHDevice {

    private class IHVariable {
        public String name;
        public String value;
    }

    private static final String TAG = "IH_DevVariables";

    /**
     * Keyed by variable id; the LinkedHashMap keeps the order in which ids were first named, and
     * every getter below iterates in that order.
     */
    private LinkedHashMap<String, IHVariable> mVariables;

    public DevVariables(IHConnector conn, String id) {
        super(conn, id);
        mVariables = new LinkedHashMap<>();
        // Set a default type for better handling
        setType(DEVTYPE_SENSOR);
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_VARIABLE.list, 0);
    }

    public Set<String> getIdKeys() {
        return mVariables.keySet();
    }

    /**
     * Re-keys the result by name, so two ids sharing a name collapse into one entry holding the
     * value of the later id in insertion order.
     */
    public LinkedHashMap<String, String> getKeyValues() {
        LinkedHashMap<String, String> res = new LinkedHashMap<>();
        for (IHVariable v : mVariables.values()) {
            res.put(v.name, v.value);
        }
        return res;
    }

    /**
     * An id never passed to setNameForId makes get return null, and reading its field then throws
     * NullPointerException; getValueFromId behaves the same.
     */
    public String getNameFromId(String id) {
        return mVariables.get(id).name;
    }

    /**
     * Sorted alphabetically and without duplicate names, unlike getKeyValues, which keeps id
     * order.
     */
    public Set<String> getNamesSet() {
        Set<String> res = new TreeSet<>();
        for (IHVariable v : mVariables.values()) {
            res.add(v.name);
        }
        return res;
    }

    public String getValueFromId(String id) {
        return mVariables.get(id).value;
    }

    /**
     * Returns the value of the first matching name in id order; a null name or no match gives
     * null.
     */
    public String getValueFromName(String name) {
        if (name == null) return null;

        for (IHVariable v : mVariables.values()) {
            if (name.equals(v.name)) return v.value;
        }
        return null;
    }

    public void setNameForId(String id, String val) {
        IHVariable v = mVariables.get(id);
        if (v == null) {
            v = new IHVariable();
            v.name = val;
            v.value = null;
            mVariables.put(id, v);
            setChanged();
        }
        else {
            if (!v.name.equals(val)) setChanged();
            v.name = val;
        }
        if (hasChanged()) notifyObservers();
    }

    public void setValueForId(String id, String val) {
        IHVariable v = mVariables.get(id);
        if (v == null) {
            IHUtils.logWarn(TAG, "Tried to set value on unexistant variableId " + id);
        }
        else {
            String oldVal = v.value;
            v.value = val;
            // A value counts as changed when there was none before or when it differs from the new
            // one.
            if (oldVal == null || !val.equals(oldVal)) setChanged();
            if (hasChanged()) notifyObservers();
        }
    }
}

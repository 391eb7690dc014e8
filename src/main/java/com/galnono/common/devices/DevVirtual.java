package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IVirtualHandler;
import com.galnono.common.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Iterator;

public class DevVirtual extends DevMultiSwitch {

    public static final int VIRTUAL_BUTTON = 1;
    public static final int VIRTUAL_SLIDER = 2;
    public static final int VIRTUAL_LABEL = 3;

    /**
     * Stays null until the first addElement call.
     */
    protected ArrayList<VirtualElement> elements;
    private static final String TAG = "DevVirtual";

    /*
     * A class for holding data about the virtual elements
     */
    public class VirtualElement {
        private int line;
        private int column;
        private int type;
        private String id;
        private String name;
        private String value;
        private String caption;

        public VirtualElement(int l,int c,int t,String i,String n,String cp) {
            this.line = l;
            this.column = c;
            this.type = t;
            this.id = i;
            this.name = n;
            this.caption = cp;
        }

        public String getCaption() {
            return this.caption;
        }

        public int getColumn() {
            return this.column;
        }

        public String getId() {
            return this.id;
        }

        public int getLine() {
            return this.line;
        }

        public String getName() {
            return this.name;
        }

        public int getType() {
            return this.type;
        }

        public String getValue() {
            return this.value;
        }

        public void setCaption(String cp) {
            this.caption = cp;
        }

        public void setColumn(int c) {
            this.column = c;
        }

        public void setId(String i) {
            this.id = i;
        }

        public void setLine(int l) {
            this.line = l;
        }

        public void setName(String n) {
            this.name = n;
        }

        public void setType(int t) {
            this.type = t;
        }

        public void setValue(String v) {
            this.value = v;
        }

    }


    public DevVirtual(IHConnector conn, String id) {
        super(conn, id);
    }

    /*
     * Add a virtual element to the list
     */
    public void addElement(int line,int column,int type,String id,String name,String caption) {
        // The list is created on first use, so the getters must handle a null list.
        if (elements == null) {
            elements = new ArrayList<VirtualElement>();
        }

        VirtualElement newElement = new VirtualElement(line, column, type, id, name, caption);
        elements.add(newElement);

        // Add it to the list of available values for actions
        if (type == VIRTUAL_BUTTON) {
            CustomAction clone = new CustomAction(id, caption);
            addAvailableValue(clone.getId(), clone);
        }

    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_VIRTUAL.list, 0);
    }

    /*
     * Return an element based on id
     */
    public VirtualElement getElementById(String id) {
        // The id match is case-insensitive, and the first element in insertion order wins.
        if (elements == null || elements.isEmpty()) return null;

        for (VirtualElement e : elements) {
            if (e.getId().equalsIgnoreCase(id)) {
                return e;
            }
        }
        return null;
    }

    /*
     * Return an element based on name only
     */
    public VirtualElement getElementByName(String name) {
        return getElementByNameAndType(name, -1);
    }

    /*
     * Return an element based on name and type
     */
    public VirtualElement getElementByNameAndType(String name,int type) {
        // The name match is case-insensitive. A type of -1 accepts any type, and the first
        // matching element in insertion order wins.
        if (elements == null || elements.isEmpty()) return null;

        for (VirtualElement e : elements) {
            if (e.getName().equalsIgnoreCase(name)) {
                // We are not interested in the type
                if (type == -1) return e;
                // We are only interested in exact matches
                if (e.getType() == type) return e;
            }
        }
        return null;
    }

    /*
     * Return all of the elements
     */
    public ArrayList<VirtualElement> getElements() {
        // Returns the live list rather than a copy. It is null before any element is added.
        return elements;
    }

    /*
     * Return all the elements for a specified type
     */
    public ArrayList<VirtualElement> getElements(int type) {
        // Returns null, not an empty list, when no element was ever added. Otherwise it returns a
        // new list, which may be empty.
        if (elements == null) return null;

        ArrayList<VirtualElement> res = new ArrayList<VirtualElement>();
        Iterator<VirtualElement> it = elements.iterator();
        while (it.hasNext()) {
            VirtualElement e = it.next();
            if (e.getType() == type) {
                res.add(e);
            }
        }

        return res;
    }

    /*
     * Sends a value change to the box
     */
    public boolean sendDimlevelToBox(DevVirtual.VirtualElement el, Integer level) {
        // Sends to the connector and tracks the action only when the IVirtualHandler check passes.
        // Otherwise nothing is sent and the method returns false.
        if (checkConnector(IVirtualHandler.class)) {
            AnalyticsTracker.getInstance().trackDimmerAction(this);
            return ((IVirtualHandler) mConn).setVirtualSliderValue(this, el, level);
        }
        return false;
    }

    /*
     * Sets the dim value on a specified device
     */
    public void setDimValue(String id, Integer val) {
        setDimValue(id, val, false);
    }

    /**
     * The id is matched against slider names only. The stored value must parse as an int, or
     * parseInt throws. A missing value counts as 0, so a first value of 0 is seen as unchanged and
     * is not stored.
     */
    public void setDimValue(String id, Integer val, boolean fromUI) {
        // We only want exact matches for the slider
        VirtualElement sel = getElementByNameAndType(id, VIRTUAL_SLIDER);
        int oldlevel = 0;
        if (sel != null && sel.getValue() != null) {
            oldlevel = Integer.parseInt(sel.getValue());
        }

        if (val != null && sel != null) {
            // Two cases : changed from UI, or changed from box.
            if (!val.equals(oldlevel) && fromUI) { // Changed from UI
                sel.setValue(String.valueOf(val));
                setChanged();
            }
            else if (!val.equals(oldlevel) && changedByBox()) { // Changed from box
                sel.setValue(String.valueOf(val));
                setChanged();
            }

            if (hasChanged()) notifyObservers();
        }
    }

    /*
     * Sets dim value from the UI and sends to box
     */
    public void setDimValueFromUI(String name, Integer newlevel) {
        // The local slider value is updated before the change is marked as from the UI and sent to
        // the box.
        setDimValue(name, newlevel, true);
        changedByUI();
        sendDimlevelToBox(getElementByNameAndType(name, VIRTUAL_SLIDER), newlevel);
    }

    /*
     * Sets a label's value
     */
    public void setLabelValue(String id, String value) {
        // The id is matched against label names. value must not be null. A case-only difference is
        // treated as no change.
        VirtualElement sel = getElementByNameAndType(id, VIRTUAL_LABEL);

        if (sel != null) {
            if (!value.equalsIgnoreCase(sel.getValue())) {
                sel.setValue(value);
                setChanged();
            }
            if (hasChanged()) notifyObservers();
        }
    }
}

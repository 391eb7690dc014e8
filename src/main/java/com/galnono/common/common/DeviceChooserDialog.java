/*
 * Multi-select dialog that lists devices of one class, grouped under the app's groups, and tracks
 * which device unique IDs the user ticks. The caller passes a list of preselected IDs, and the
 * child-click listener adds to or removes from that same list. The list is therefore changed in
 * place even if the dialog is cancelled. After the dialog closes, isConfirmed reports whether OK
 * was pressed and getSelectedIds returns that list. The inner adapter snapshots the groups once
 * from IHMain and filters each group's devices by the requested class.
 */
package com.galnono.common.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.R;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;

import java.util.ArrayList;

public class DeviceChooserDialog extends AlertDialog {

    private Class<?> deviceClass;
    /**
     * This is the caller's own list object, edited in place by the click listener and returned by
     * getSelectedIds.
     */
    private ArrayList<String> selectedIds;
    /**
     * Set only by the OK button. Cancel, back or an outside touch leave it false.
     */
    private boolean confirmed = false;
    private ExpandableListView listView;
    private String dialogTitle = "";

    public DeviceChooserDialog(Context context, Class<?> deviceClass, ArrayList<String> selectedIds, String title) {
        super(context);
        this.deviceClass = deviceClass;
        this.selectedIds = selectedIds;
        this.dialogTitle = title;
    }

    public DeviceChooserDialog(Context context, Class<?> deviceClass, ArrayList<String> selectedIds) {
        // Falls back to the default title string resource.
        this(context, deviceClass, selectedIds, context.getString(R.string.widget_device_select_dialog_default_title));
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        setTitle(dialogTitle);
        // Buttons, title and view must be set before super.onCreate, because AlertDialog builds
        // its layout there.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmed = true;
                dialog.dismiss();
            }
        });
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewInflated = inflater.inflate(R.layout.dialog_devicechooser, null);
        setView(viewInflated);
        // The inflated layout exists only after this call, so the findViewById for the list must
        // come afterwards.
        super.onCreate(savedInstanceState);
        listView = (ExpandableListView) findViewById(R.id.listview);
        listView.setAdapter(new DeviceListAdapter(getContext(), deviceClass));
        // With no built-in choice mode, check state is toggled by hand in childClickListener and
        // re-applied from selectedIds in getChildView.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnChildClickListener(childClickListener);
    }

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The clicked row is the root of android.R.layout.simple_list_item_multiple_choice,
            // which is a CheckedTextView. getChildView stores the device unique ID in its tag.
            CheckedTextView cb = (CheckedTextView) v;
            if (cb.isChecked()) {
                cb.setChecked(false);
                selectedIds.remove(cb.getTag());
            } else {
                cb.setChecked(true);
                selectedIds.add((String) cb.getTag());
            }
            // Returning false leaves the click unconsumed, so default handling still runs.
            return false;
        }
    };

    /**
     * Two-level adapter: outer items are IHGroup entries and children are each group's devices of
     * deviceClass.
     */
    public class DeviceListAdapter extends BaseExpandableListAdapter {

        // Private Members

        private ArrayList<IHGroup> groups = null;
        private Class<?> deviceClass;
        private Context context;

        // Construction

        public DeviceListAdapter(Context context, Class<?> deviceClass) {
            this.context = context;
            IHMain ihMain = ((GalnoNoApplication) context.getApplicationContext()).getIhMain();
            this.deviceClass = deviceClass;

            // Copies the group list at construction, so adding or removing groups in IHMain later
            // does not change positions while the dialog is open.
            groups = new ArrayList<IHGroup>(ihMain.getGroups());
        }

        // ExpandableListAdapter implementation

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The device list is rebuilt on every call. A position outside it returns null, and
            // getChildView then shows a placeholder name.
            ArrayList<IHDevice> devices = groups.get(groupPosition).getDevicesByClass(deviceClass, false);
            if (childPosition < devices.size() && childPosition >= 0) {
                return devices.get(childPosition);
            } else {
                return null;
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child and group IDs are simply their positions.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            IHDevice device = (IHDevice) this.getChild(groupPosition, childPosition);
            // A recycled row is reused as is, and a new one is inflated only when none is offered.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
            }

            CheckedTextView textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            if (device != null) {
                textView.setText(device.getName());
                textView.setCompoundDrawablesWithIntrinsicBounds(device.getDefaultDeviceIcon(), 0, 0, 0);
                // The tag carries the unique ID that childClickListener reads and adds to or
                // removes from selectedIds.
                convertView.setTag(device.getUniqueId());
                // The check state is always reset from selectedIds, because a recycled row still
                // carries the check of the device it showed before.
                if (selectedIds.contains(device.getUniqueId())) {
                    textView.setChecked(true);
                } else {
                    textView.setChecked(false);
                }
            } else {
                textView.setText(android.R.string.unknownName);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Uses the same class filter as getChild, so child counts and positions agree.
            return groups.get(groupPosition).getDevicesByClass(deviceClass, false).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            IHGroup group = (IHGroup) this.getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_2, null);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            // For example, a group named Kitchen with three matching devices shows "Kitchen (3
            // devices)".
            textView.setText(group.getName() + " (" + this.getChildrenCount(groupPosition) + " " + "devices" + ")");
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}

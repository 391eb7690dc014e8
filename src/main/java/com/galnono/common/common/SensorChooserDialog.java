/*
 * Builds a multi-choice list from the application's visible devices of one class, sorted by name
 * ignoring case: an ADevSensor gives one entry per unit not excluded, any other device one entry
 * holding its bare unique id. ids and labels are filled in step in onCreate, so list position i
 * stands for ids.get(i). Preselected ids start checked, the click listener refuses a check beyond
 * maxSelected, and OK copies the checked ids into selectedIds and sets confirmed; Cancel leaves
 * selectedIds null and confirmed false.
 */
package com.galnono.common.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galnono.common.R;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user pick sensor readings: one entry per visible device of the given class and per
 * unit it measures, identified as "deviceUniqueId##IHSPLIT##unitCode". Once dismissed,
 * isConfirmed() tells whether the user pressed OK and getSelectedIds() gives the picked entries.
 */
public class SensorChooserDialog extends PopupDialog {

    /**
     * Joins a device's unique id to a unit code in an entry id; callers split on it.
     */
    private static final String SPLIT = "##IHSPLIT##";

    private final Class<? extends IHDevice> deviceClass;
    private final List<Integer> excludedUnits;
    private final List<String> preselected;
    private final ArrayList<String> ids = new ArrayList<String>();
    private final ArrayList<String> labels = new ArrayList<String>();
    private ArrayList<String> selectedIds = null;
    /**
     * No limit unless setMaxSelected is called; read on each click, so a change applies to the
     * next check.
     */
    private int maxSelected = Integer.MAX_VALUE;
    private boolean confirmed = false;
    private ListView list;

    /**
     * @param deviceClass   class of the devices offered
     * @param excludedUnits unit codes (Unit.DATA_TYPE_*) not offered
     * @param preselected   entries checked at first
     */
    public SensorChooserDialog(Activity activity, Class<? extends IHDevice> deviceClass,
                               ArrayList<Integer> excludedUnits, ArrayList<String> preselected) {
        super(activity);
        this.deviceClass = deviceClass;
        // Null lists become empty ones so the contains checks below need no null test.
        this.excludedUnits = excludedUnits != null ? excludedUnits : new ArrayList<Integer>();
        this.preselected = preselected != null ? preselected : new ArrayList<String>();
    }

    public void setMaxSelected(int max) {
        maxSelected = max;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * @return the picked entries, in list order
     */
    public ArrayList<String> getSelectedIds() {
        // Null until OK is pressed, so also null after Cancel.
        return selectedIds;
    }

    private void loadEntries() {
        // The application context must be a GalnoNoApplication, or this cast throws.
        IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
        List<IHDevice> devices = new ArrayList<IHDevice>();
        for (IHDevice dev : ihm.getDevices()) {
            // isInstance also accepts subclasses of deviceClass.
            if (deviceClass.isInstance(dev) && !dev.isHidden()) {
                devices.add(dev);
            }
        }
        Collections.sort(devices, new Comparator<IHDevice>() {
            @Override
            public int compare(IHDevice d1, IHDevice d2) {
                // String.valueOf turns a null name into "null", so such a device sorts as that
                // text instead of throwing.
                return String.valueOf(d1.getName()).compareToIgnoreCase(String.valueOf(d2.getName()));
            }
        });
        for (IHDevice dev : devices) {
            if (dev instanceof ADevSensor) {
                for (Unit unit : ((ADevSensor) dev).getUnits()) {
                    if (!excludedUnits.contains(unit.getCode())) {
                        // For a device "abc" and unit code 3 the id is "abc##IHSPLIT##3"; the
                        // label adds the unit's getValue() in parentheses.
                        ids.add(dev.getUniqueId() + SPLIT + unit.getCode());
                        labels.add(dev.getName() + " (" + unit.getValue() + ")");
                    }
                }
            } else {
                ids.add(dev.getUniqueId());
                labels.add(dev.getName());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.sensorchooser_title);
        setCancelable(true);
        loadEntries();

        list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, labels));
        // A preselected id with no matching entry is ignored.
        for (int i = 0; i < ids.size(); i++) {
            if (preselected.contains(ids.get(i))) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView has already toggled the item, so the count includes the new check:
                // with a limit of 2 and two checked, a third check makes 3 and is undone.
                // Preselected checks above the limit are left as they are; only new checks are
                // refused.
                if (list.isItemChecked(position) && list.getCheckedItemCount() > maxSelected) {
                    list.setItemChecked(position, false);
                    Toast.makeText(getContext(), getContext().getString(R.string.sensorchooser_max, maxSelected), Toast.LENGTH_SHORT).show();
                }
            }
        });
        setView(list);

        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIds = new ArrayList<String>();
                // Positions never checked read as false.
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < ids.size(); i++) {
                    if (checked.get(i)) {
                        selectedIds.add(ids.get(i));
                    }
                }
                confirmed = true;
                dialog.dismiss();
            }
        });
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Last, because PopupDialog.onCreate wires the buttons set above.
        super.onCreate(savedInstanceState);
    }
}

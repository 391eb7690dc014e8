/*
 * A list preference for choosing several values. The stored value is a JSON array of the chosen
 * entry values. mCheckedStates matches the entry values by index and is rebuilt from the stored
 * value whenever the entries or value change or the dialog opens. An entry whose value is
 * CHECK_ALL_VALUE checks or clears every box at once.
 */
package com.galnono.common.conf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;

import java.util.ArrayList;
import java.util.List;

public class IHMultiSelectPreference extends ListPreference implements DialogInterface.OnMultiChoiceClickListener {
    public static final String CHECK_ALL_VALUE = "IH_CHECK_ALL";
    
    /**
     * Index i holds the checked state of getEntryValues()[i] and getEntries()[i].
     */
    private boolean[] mCheckedStates; 
	  
    public IHMultiSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	
	private void synchronizeState(String value) {
		List<String> savedvalues = deserialize(value);
		// The check-all marker is removed, so its own box always starts unchecked.
		savedvalues.remove(CHECK_ALL_VALUE);
		CharSequence[] valuesList = getEntryValues();
		
		mCheckedStates = new boolean[valuesList.length];
		for (int i = 0; i < valuesList.length; i++) {
			mCheckedStates[i] = savedvalues.contains(valuesList[i].toString());
		}
	}

	public static String serialize(List<String> list) {
        // Removes the marker from the caller's list, so the stored value never contains it.
        list.remove(CHECK_ALL_VALUE);
        return IHUtils.toJsonArrayString(list);
	}
	
	public static List<String> deserialize(String data) {
		return IHUtils.parseJsonStringList(data);
	}
	
	@Override
	public void setEntries(CharSequence[] entries) { 
		super.setEntries(entries);

		synchronizeState(getValue());
	}
	
	@Override
	public void setValue(String value) { 
		super.setValue(value);

		synchronizeState(getValue());
	}

	public List<String> getSelectedValues() {
		List<String> list = new ArrayList<String>();

		CharSequence[] values = getEntryValues();
        for (int i=0; i<values.length; i++)
            if (mCheckedStates[i])
                list.add(values[i].toString());

        return list;
	}

    public List<CharSequence> getSelectedEntries() {
        List<CharSequence> list = new ArrayList<CharSequence>();
        
        CharSequence[] entries = getEntries();
        for (int i=0; i<entries.length; i++)
            if (mCheckedStates[i])
                list.add(entries[i]);
        
        return list;
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // State is rebuilt from the stored value, so unsaved changes from an earlier cancelled
        // dialog are discarded.
        synchronizeState(getValue());

		builder.setMultiChoiceItems(getEntries(), mCheckedStates, this);
    }    
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	List<String> values = getSelectedValues();
    	String chosenvalue = serialize(values);

    	// The selection is saved only on a positive close that the change listener accepts.
    	if (positiveResult && callChangeListener(chosenvalue)) {
      	   setValue(chosenvalue);
    	}
    }

	@Override
	public void onClick(DialogInterface dialog, int which, boolean value) {
        String currentval = getEntryValues()[which].toString();
        // The check-all entry sets every box, including its own, and updates the list view.
        // Checking it with 4 entries makes all 4 true.
        if (currentval.equalsIgnoreCase(CHECK_ALL_VALUE)) {
            for (int i = 0; i < mCheckedStates.length; i++) {
                mCheckedStates[i] = value;
                ((AlertDialog) dialog).getListView().setItemChecked(i, value);
            }
        }
        else {
            mCheckedStates[which] = value;
        }
	}
}

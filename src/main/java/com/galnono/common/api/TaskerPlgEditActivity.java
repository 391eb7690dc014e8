/*
 * Builds the edit screen for one plug-in action and returns the chosen action to the host through
 * the Locale plug-in extras. An action-type spinner picks one of eight codes: 0 scene, 1 speech, 2
 * and 3 switch on and off, 4 and 5 shutter open and close, 6 dimmer level, 7 colour. Its listener
 * shows the matching blocks and refills the device spinner from the device list held by mIHm.
 * Device spinners write the chosen device's id and name into shared fields, and parameter fields
 * keep paramValue in step as the user types. finish() turns those fields into the result bundle
 * and summary text, and the refresh callbacks rerun the type listener so the lists follow device
 * changes.
 */
package com.galnono.common.api;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

public class TaskerPlgEditActivity extends IHDevActivity {

    private static final String TAG = TaskerPlgEditActivity.class.getName();
    /**
     * Unique id of the chosen device. It is kept across spinner rebuilds so each populate method
     * can reselect the same device by id, and it is written to the result bundle.
     */
    private String selectedId = null;
    /**
     * Display name of the chosen device, used only to fill the summary string in finish().
     */
    private String selectedName = null;
    /**
     * Raw text of the parameter field, a level for dimmers or a colour for RGB lights. It is null
     * until it is loaded from a stored bundle or a parameter field is shown.
     */
    private String paramValue = null;
    /**
     * When true, finish() returns RESULT_CANCELED with no bundle; onCreate resets it to false.
     */
    private boolean cancelled;
    /**
     * Position of the last handled action type. -1 means none has been handled yet, so the first
     * callback keeps a paramValue restored from the stored bundle.
     */
    private int lastActionType = -1;

    static String getTag() { return TAG; }

    /**
     * Hides the scene, actuator and parameter blocks; used for the speech action (code 1), which
     * needs no device.
     */
    private void hideAllBlocks() {
        this.findViewById(ViewIds.block_action_scene).setVisibility(View.GONE);
        this.findViewById(ViewIds.block_action_actuator).setVisibility(View.GONE);
        this.findViewById(ViewIds.block_action_param).setVisibility(View.GONE);
    }

    /**
     * Shows only the scene block and fills its spinner with every device of scene type. Spinner
     * positions match the local scenes list one to one, which lets the item listener map a
     * position back to a DevScene.
     */
    private void populateSceneSpinner() {
        this.findViewById(ViewIds.block_action_actuator).setVisibility(View.GONE);
        this.findViewById(ViewIds.block_action_param).setVisibility(View.GONE);
        this.findViewById(ViewIds.block_action_scene).setVisibility(View.VISIBLE);

        List<IHDevice> devices = mIHm.getDevices();
        final List<DevScene> scenes = new ArrayList<>();
        if (devices != null) {
            // The device list is shared, so it is locked only while matching entries are copied
            // into a local list; the UI is then built from that copy, outside the lock.
            synchronized (devices) {
                for (IHDevice dev : devices) {
                    // Type 4: scenes
                    if (dev.getType() == IHDevice.DEVTYPE_SCENE)
                        scenes.add((DevScene) dev);
                }
            }
        }

        // Set up name list for spinner
        String[] sceneNames = new String[scenes.size()];
        // selection stays -1 when selectedId is null or no scene has that id, and the spinner then
        // keeps its default position. If ids repeat, the last match wins.
        int cntSc = 0, selection = -1;
        for (DevScene sc : scenes) {
            if (selectedId != null && sc.getUniqueId().equals(selectedId))
                selection = cntSc;
            sceneNames[cntSc++] = sc.getName();
        }

        // Now populate spinner
        Spinner sceneSpinner = (Spinner)this.findViewById(ViewIds.action_scene);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, sceneNames);
        sceneSpinner.setAdapter(dataAdapter);

        // Set callback
        sceneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // pos indexes scenes directly because the adapter was built from the same list in
                // the same order.
                DevScene sel = scenes.get(pos);
                selectedId = sel.getUniqueId();
                selectedName = sel.getName();
                IHUtils.logDebug(TAG, "Selected scene " + selectedName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        if (selection >= 0)
            sceneSpinner.setSelection(selection);
    }

    /**
     * Shows the actuator block without a parameter and lists actionable actuators whose class is
     * exactly DevSwitch, DevDimmer, DevRGBLightDim or DevRGBLight. The getClass() comparison
     * leaves out any other subclass. Switch on (code 2) and switch off (code 3) both use this
     * list.
     */
    private void populateSwitchSpinner() {
        this.findViewById(ViewIds.block_action_scene).setVisibility(View.GONE);
        this.findViewById(ViewIds.block_action_param).setVisibility(View.GONE);
        this.findViewById(ViewIds.block_action_actuator).setVisibility(View.VISIBLE);

        List<IHDevice> devices = mIHm.getDevices();
        final List<DevSwitch> switches = new ArrayList<>();
        if (devices != null) {
            synchronized (devices) {
                for (IHDevice dev : devices) {
                    // Type 1: switch-like actuators
                    if (dev.getType() == IHDevice.DEVTYPE_ACTUATOR
                            && (dev.getClass() == DevSwitch.class || dev.getClass() == DevDimmer.class
                                || dev.getClass() == DevRGBLightDim.class || dev.getClass() == DevRGBLight.class)) {
                        // Devices that report they cannot be actioned are skipped, so they never
                        // appear in the spinner.
                        if (((DevSwitch) dev).isActionnable())
                            switches.add((DevSwitch) dev);
                    }
                }
            }
        }

        // Set up name list for spinner
        String[] switchNames = new String[switches.size()];
        int cntSc = 0, selection = -1;
        for (DevSwitch sw : switches) {
            if (selectedId != null && sw.getUniqueId().equals(selectedId))
                selection = cntSc;
            switchNames[cntSc++] = sw.getName();
        }

        // Now populate spinner
        Spinner spinner = (Spinner)this.findViewById(ViewIds.action_actuator);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, switchNames);
        spinner.setAdapter(dataAdapter);

        // Set callback
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Same one-to-one position mapping as the scene spinner, here into switches.
                DevSwitch sel = switches.get(pos);
                selectedId = sel.getUniqueId();
                selectedName = sel.getName();
                IHUtils.logDebug(TAG, "Selected switch " + selectedName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        if (selection >= 0)
            spinner.setSelection(selection);
    }

    /**
     * Shows the actuator and parameter blocks for the dimmer action (code 6). Actionable DevDimmer
     * devices come first in the spinner, followed by actionable DevRGBLightDim devices.
     */
    private void populateDimmerSpinner() {
        this.findViewById(ViewIds.block_action_scene).setVisibility(View.GONE);
        this.findViewById(ViewIds.block_action_actuator).setVisibility(View.VISIBLE);
        this.findViewById(ViewIds.block_action_param).setVisibility(View.VISIBLE);

        List<IHDevice> devices = mIHm.getDevices();
        final List<DevDimmer> dimmers = new ArrayList<>();
        final List<DevRGBLightDim> rgbDims = new ArrayList<>();
        if (devices != null) {
            synchronized (devices) {
                for (IHDevice dev : devices) {
                    if (dev.getType() == IHDevice.DEVTYPE_ACTUATOR) {
                        if (dev.getClass() == DevDimmer.class) {
                            // Only include dimmers that can be controlled
                            if (((DevDimmer) dev).isActionnable())
                                dimmers.add((DevDimmer) dev);
                        }
                        if (dev.getClass() == DevRGBLightDim.class) {
                            // Only include dimmers that can be controlled
                            if (((DevRGBLightDim) dev).isActionnable())
                                rgbDims.add((DevRGBLightDim) dev);
                        }
                    }
                }
            }
        }

        // Set up name list for spinner
        String[] dimmerNames = new String[dimmers.size() + rgbDims.size()];
        // cntSc keeps counting across both loops, so RGB entries follow the dimmers in
        // dimmerNames. With two dimmers, the first RGB dimmer lands at index 2.
        int cntSc = 0, selection = -1;
        for (DevDimmer d : dimmers) {
            if (selectedId != null && d.getUniqueId().equals(selectedId))
                selection = cntSc;
            dimmerNames[cntSc++] = d.getName();
        }
        for (DevRGBLightDim rgbD : rgbDims) {
            if (selectedId != null && rgbD.getUniqueId().equals(selectedId))
                selection = cntSc;
            dimmerNames[cntSc++] = rgbD.getName();
        }

        // Now populate spinner
        Spinner spinner = (Spinner)this.findViewById(ViewIds.action_actuator);
        final EditText paramField = (EditText)this.findViewById(ViewIds.action_param);
        // The parameter is a numeric level here, so the field takes digits only.
        paramField.setInputType(InputType.TYPE_CLASS_NUMBER);
        paramField.setHint("25");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, dimmerNames);
        spinner.setAdapter(dataAdapter);

        // Set callback
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                IHDevice dim;
                // Positions below dimmers.size() are plain dimmers, and the rest are offset into
                // rgbDims. With 2 dimmers and 3 RGB dimmers, pos 3 maps to rgbDims.get(1).
                if (dimmers.size() > pos)
                    dim = dimmers.get(pos);
                else
                    dim = rgbDims.get(pos - dimmers.size());

                selectedId = dim.getUniqueId();
                selectedName = dim.getName();
                // Captures the field's current text so a value typed before the device was chosen
                // is kept.
                paramValue = paramField.getText().toString();
                IHUtils.logDebug(TAG, "Selected dimmer " + selectedName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Keeps paramValue equal to the field text after every edit, so finish() reads the latest
        // value without querying the view.
        paramField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence c, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                paramValue = paramField.getText().toString();
            }
        });

        // The watcher is already attached, so setText also runs afterTextChanged. A null
        // paramValue therefore ends up as an empty string after this step.
        if (paramValue != null)
            paramField.setText(paramValue);
        else
            paramField.setText("");
        if (selection >= 0)
            spinner.setSelection(selection);
    }

    /**
     * Shows the actuator and parameter blocks for the colour action (code 7), listing actuators
     * whose class is exactly DevRGBLight or DevRGBLightDim. Unlike the other device lists, this
     * one applies no actionable check.
     */
    private void populateRgbSpinner() {
        this.findViewById(ViewIds.block_action_scene).setVisibility(View.GONE);
        this.findViewById(ViewIds.block_action_actuator).setVisibility(View.VISIBLE);
        this.findViewById(ViewIds.block_action_param).setVisibility(View.VISIBLE);

        List<IHDevice> devices = mIHm.getDevices();
        final List<DevRGBLight> lights = new ArrayList<>();
        if (devices != null) {
            synchronized (devices) {
                for (IHDevice dev : devices) {
                    if (dev.getType() == IHDevice.DEVTYPE_ACTUATOR
                            && (dev.getClass() == DevRGBLight.class || dev.getClass() == DevRGBLightDim.class))
                        lights.add((DevRGBLight) dev);
                }
            }
        }

        // Set up name list for spinner
        String[] lightNames = new String[lights.size()];
        int cntSc = 0, selection = -1;
        for (DevRGBLight i : lights) {
            if (selectedId != null && i.getUniqueId().equals(selectedId))
                selection = cntSc;
            lightNames[cntSc++] = i.getName();
        }

        // Now populate spinner
        Spinner spinner = (Spinner)this.findViewById(ViewIds.action_actuator);
        final EditText paramField = (EditText)this.findViewById(ViewIds.action_param);
        // Colour text is typed in capital letters, to match the #RRGGBB hint.
        paramField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        paramField.setHint("#RRGGBB");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, lightNames);
        spinner.setAdapter(dataAdapter);

        // Set callback
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                DevRGBLight dim = lights.get(pos);
                selectedId = dim.getUniqueId();
                selectedName = dim.getName();
                // Reads the field on selection for the same reason as the dimmer spinner.
                paramValue = paramField.getText().toString();
                IHUtils.logDebug(TAG, "Selected dimmer " + selectedName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        paramField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence c, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                paramValue = paramField.getText().toString();
            }
        });

        // Restores a kept colour, or clears text left over from the dimmer action, which shares
        // this same field.
        if (paramValue != null)
            paramField.setText(paramValue);
        else
            paramField.setText("");
        if (selection >= 0)
            spinner.setSelection(selection);
    }

    /**
     * Shows the actuator block without a parameter and lists devices whose class is exactly
     * DevShutter; open (code 4) and close (code 5) both use this list.
     */
    private void populateShutterSpinner() {
        this.findViewById(ViewIds.block_action_scene).setVisibility(View.GONE);
        this.findViewById(ViewIds.block_action_param).setVisibility(View.GONE);
        this.findViewById(ViewIds.block_action_actuator).setVisibility(View.VISIBLE);

        List<IHDevice> devices = mIHm.getDevices();
        final List<DevShutter> shutters = new ArrayList<>();
        if (devices != null) {
            synchronized (devices) {
                for (IHDevice dev : devices) {
                    if (dev.getType() == IHDevice.DEVTYPE_ACTUATOR
                            && (dev.getClass() == DevShutter.class))
                        shutters.add((DevShutter) dev);
                }
            }
        }

        // Set up name list for spinner
        String[] shutterNames = new String[shutters.size()];
        int cntSc = 0, selection = -1;
        for (DevShutter i : shutters) {
            if (selectedId != null && i.getUniqueId().equals(selectedId))
                selection = cntSc;
            shutterNames[cntSc++] = i.getName();
        }

        // Now populate spinner
        Spinner spinner = (Spinner)this.findViewById(ViewIds.action_actuator);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, shutterNames);
        spinner.setAdapter(dataAdapter);

        // Set callback
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                DevShutter sh = shutters.get(pos);
                selectedId = sh.getUniqueId();
                selectedName = sh.getName();
                IHUtils.logDebug(TAG, "Selected scene " + selectedName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        if (selection >= 0)
            spinner.setSelection(selection);
    }

    /**
     * After connectors refresh, calls the action-type listener again with the current position so
     * the device spinner is rebuilt from the updated list. selectedId then reselects the previous
     * choice if that device is still present. The view argument is null, and the listener does not
     * use it.
     */
    @Override
    public void onRefreshConnectors(ConnectorErrors errors) {
        IHUtils.logDebug(TAG, "onRefreshConnectors()");
        super.onRefreshConnectors(errors);
        Spinner spinner = (Spinner) findViewById(ViewIds.actiontype_spinner);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, spinner.getSelectedItemPosition(), 0);
    }

    /**
     * Same rebuild as onRefreshConnectors, run after a refresh of the main device data.
     */
    @Override
    public void onRefreshIHMain(ConnectorErrors errors) {
        IHUtils.logDebug(TAG, "onRefreshIHMain()");
        super.onRefreshIHMain(errors);
        Spinner spinner = (Spinner) findViewById(ViewIds.actiontype_spinner);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, spinner.getSelectedItemPosition(), 0);
    }

    /**
     * Sets the result before closing, because the host only receives what setResult stored before
     * super.finish() runs.
     */
    @Override
    public void finish()
    {
        if (cancelled)
        {
            setResult(RESULT_CANCELED);
        }
        else {
            // The spinner position is the action code, and it goes into the bundle in every
            // returned case.
            int actionType = ((Spinner) findViewById(ViewIds.actiontype_spinner)).getSelectedItemPosition();

            Intent resultIntent = new Intent();
            Bundle resultBundle = new Bundle();
            resultBundle.putInt(WearExtras.ACTION_TYPE_EXTRA, actionType);
            // Scene?
            if (actionType == 0 && selectedId != null) {
                resultBundle.putString(WearExtras.DEVICE_ID_EXTRA, selectedId);
                resultIntent.putExtra(
                        com.twofortyfouram.locale.Intent.EXTRA_STRING_BLURB,
                        this.getString(StringIds.tasker_launchscene, selectedName));
            } else if (actionType == 1) {
                // Speech needs no device, so only the code and a summary are returned.
                resultIntent.putExtra(
                        com.twofortyfouram.locale.Intent.EXTRA_STRING_BLURB,
                        this.getString(StringIds.tasker_launchspeech));
            } else if (actionType == 2 && selectedId != null) {
                resultBundle.putString(WearExtras.DEVICE_ID_EXTRA, selectedId);
                resultIntent.putExtra(
                        com.twofortyfouram.locale.Intent.EXTRA_STRING_BLURB,
                        this.getString(StringIds.tasker_turnonswitch, selectedName));
            } else if (actionType == 3 && selectedId != null) {
                resultBundle.putString(WearExtras.DEVICE_ID_EXTRA, selectedId);
                resultIntent.putExtra(
                        com.twofortyfouram.locale.Intent.EXTRA_STRING_BLURB,
                        this.getString(StringIds.tasker_turnoffswitch, selectedName));
            } else if (actionType == 4 && selectedId != null) {
                resultBundle.putString(WearExtras.DEVICE_ID_EXTRA, selectedId);
                resultIntent.putExtra(
                        com.twofortyfouram.locale.Intent.EXTRA_STRING_BLURB,
                        this.getString(StringIds.tasker_openshutter, selectedName));
            } else if (actionType == 5 && selectedId != null) {
                resultBundle.putString(WearExtras.DEVICE_ID_EXTRA, selectedId);
                resultIntent.putExtra(
                        com.twofortyfouram.locale.Intent.EXTRA_STRING_BLURB,
                        this.getString(StringIds.tasker_closeshutter, selectedName));
            } else if (actionType == 6 && selectedId != null) {
                // Level and colour actions also carry the raw parameter text, which may be empty;
                // no format check happens here.
                resultBundle.putString(WearExtras.DEVICE_ID_EXTRA, selectedId);
                resultBundle.putString(WearExtras.PARAM_EXTRA, paramValue);
                resultIntent.putExtra(
                        com.twofortyfouram.locale.Intent.EXTRA_STRING_BLURB,
                        this.getString(StringIds.tasker_dimmer, selectedName, paramValue));
            } else if (actionType == 7 && selectedId != null) {
                resultBundle.putString(WearExtras.DEVICE_ID_EXTRA, selectedId);
                resultBundle.putString(WearExtras.PARAM_EXTRA, paramValue);
                resultIntent.putExtra(
                        com.twofortyfouram.locale.Intent.EXTRA_STRING_BLURB,
                        this.getString(StringIds.tasker_color, selectedName, paramValue));
            } else {
                // Reached for an unknown code, or when a device action has no selectedId. The host
                // gets RESULT_CANCELED with no bundle, and the early return skips the RESULT_OK
                // path below.
                setResult(RESULT_CANCELED, resultIntent);
                super.finish();
                return;
            }

            IHUtils.logInfo(TAG, "Saved Bundle: " + resultBundle.toString());
            // The host keeps this bundle and hands it back later, both to onCreate for editing and
            // to the fire receiver.
            resultIntent.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE, resultBundle);
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    /**
     * Sets up the layout, loads a previously saved action when editing, and attaches the
     * action-type listener that drives every other block and spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TaskerIntentHelper.validateIntent(getIntent());
        TaskerIntentHelper.validateBundle(getIntent().getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE));

        setContentView(LayoutIds.taskerplg_edit_activity);
        cancelled = false;
        // See if we edit an existing one
        if (savedInstanceState == null) {
            // The stored bundle is read only on a fresh start; when savedInstanceState is present
            // it is not reapplied.
            Bundle storedBundle = getIntent().getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
            if (WearExtras.hasValidExtras(storedBundle)) {
                // Populate widgets from bundled data
                ((Spinner) findViewById(ViewIds.actiontype_spinner))
                        .setSelection(storedBundle.getInt(WearExtras.ACTION_TYPE_EXTRA));
                // These fields are filled before the listener is attached, so the populate method
                // that runs for the restored type can reselect the device by id and refill the
                // parameter field.
                selectedId = storedBundle.getString(WearExtras.DEVICE_ID_EXTRA);
                paramValue = storedBundle.getString(WearExtras.PARAM_EXTRA);
            }
        }

        Spinner spinner = (Spinner)this.findViewById(ViewIds.actiontype_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Example: when editing a stored dimmer action with level 25, the first callback
                // has lastActionType -1, so 25 is kept; switching to colour afterwards clears it.
                if (lastActionType >= 0 && lastActionType != pos) {
                    // Action type changed: drop the previous parameter
                    paramValue = null;
                }
                lastActionType = pos;
                // Codes 2 and 3, and 4 and 5, share a populate method; the position itself tells
                // finish() which of the pair was chosen.
                if (pos == 0) {
                    populateSceneSpinner();
                }
                else if (pos == 1) {
                    hideAllBlocks();
                }
                else if (pos == 2 || pos == 3) {
                    populateSwitchSpinner();
                }
                else if (pos == 6) {
                    populateDimmerSpinner();
                }
                else if (pos == 7) {
                    populateRgbSpinner();
                }
                else if (pos == 4 || pos == 5) {
                    populateShutterSpinner();
                }
                else {
                    // Any other position only logs, and the blocks stay as they were.
                    IHUtils.logErrorMessage(TAG, "Selected UNKNOWN tasker action");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Adds no items and returns true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}

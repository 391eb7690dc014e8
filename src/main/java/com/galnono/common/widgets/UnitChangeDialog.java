/*
 * Builds a table in code where each of a sensor's units gets a row with its name, an editable
 * formula and an editable unit text, and writes the edits back to the device. onCreate records
 * each Unit in the units array and gives each row's two EditTexts ids offset by the row index, so
 * the button handlers can find them later. OK checks non-empty formulas with testFormula, saves
 * row by row through updateUnitFromUser and stops at the first invalid row; it refreshes the
 * widget and closes only when every row passed. Reset calls resetUnit for each unit, then
 * refreshes and closes; Close saves nothing.
 */
package com.galnono.common.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.Unit;

/**
 * Dialog to modify device units.
 */
public class UnitChangeDialog extends PopupDialog {
    @SuppressWarnings("unused")
    private static final String TAG = "IH_UnitChangeDialog";
    /**
     * Refreshed through updateWidget after saving or resetting, so that it shows the new units.
     */
    private IBaseWidget widget = null;
    private ADevSensor device = null;
    /**
     * Copy of the device's units in row order: units[i] belongs to the EditTexts with ids
     * FORMULA_TEXT_ID+i and VALUE_TEXT_ID+i. Stays null when no device was given.
     */
    private Unit[] units;
    /**
     * Base ids for the per-row EditTexts. The two ranges must not overlap each other or other ids
     * in the dialog, because findViewById would return the wrong view.
     */
    final int VALUE_TEXT_ID = 982301;
    final int FORMULA_TEXT_ID = 513255;



    /**
     * Constructor, get objects sent by the widget
     *
     * @param context      Parent activity
     * @param theDevice    Sensor device
     * @param widget       Widget to refresh after changes
     */
    public UnitChangeDialog(IHDevActivity context, ADevSensor theDevice, IBaseWidget widget) {
        super(context);
        this.widget = widget;
        this.device = theDevice;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Not cancelable, so the back key does not close the dialog; the user leaves through one
        // of the three buttons.
        this.setCancelable(false);
        // Without a device, the dialog dismisses itself but still builds the help and header rows;
        // no unit rows are made, and units stays null.
        if (device != null) this.setTitle(device.getName());
        else {
            IHUtils.logErrorMessage(TAG, "Device not specified");
            dismiss();
        }
        TableLayout main = new TableLayout(activity);

        main.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Help
        LinearLayout helpRow = new LinearLayout(activity);
        helpRow.setLayoutParams(new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        // The help text spans the top of the table and gets a link to a help article added by
        // IHUtils.
        TextView helpText = new TextView(activity);
        TableRow.LayoutParams helpParamsText = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT); //fill-parent
        helpParamsText.setMargins(10, 10, 10, 10);
        helpText.setLayoutParams(helpParamsText);
        helpText.setText(ResourceIds.StringIds.msg_unithelp);
        IHUtils.linkHelpCenterArticle(activity, helpText, "200814597-How-does-Unit-Configuration-module-work-");
        helpRow.addView(helpText);
        main.addView(helpRow);

        // Create header row.
        TableRow headerRow = new TableRow(activity);
        TextView nameHeader = new TextView(activity);
        TextView formulaHeader = new TextView(activity);
        TextView valueHeader = new TextView(activity);

        headerRow.setLayoutParams(new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)); //fill-parent
        headerRow.setGravity(Gravity.CENTER_HORIZONTAL);

        // An empty header over the name column keeps the formula and unit headers above their
        // columns.
        nameHeader.setText("");
        TableRow.LayoutParams nameparams = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT); //fill-parent
        nameparams.setMargins(10, 10, 10, 10);
        nameHeader.setLayoutParams(nameparams);

        formulaHeader.setText(ResourceIds.StringIds.unit_formula);
        TableRow.LayoutParams formulaparams = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT); //fill-parent
        formulaparams.setMargins(10, 10, 10, 10);
        // The formula column gets weight 4 and the unit column weight 1, and the rows below use
        // the same weights so the cells line up under the headers.
        formulaparams.weight = 4;
        formulaHeader.setLayoutParams(formulaparams);
        formulaHeader.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        valueHeader.setText(ResourceIds.StringIds.unit_unit);
        TableRow.LayoutParams valueparams = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT); //fill-parent
        valueparams.setMargins(10, 10, 10, 10);
        valueparams.weight = 1;
        valueHeader.setLayoutParams(valueparams);
        valueHeader.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        headerRow.addView(nameHeader);
        headerRow.addView(formulaHeader);
        headerRow.addView(valueHeader);
        main.addView(headerRow);

        if (device != null) {
            // Row counter. It indexes units and offsets both ids, so it must advance exactly once
            // per unit, as it does at the end of the loop.
            int valueTextId = 0;

            // Sized from getUnits().size() before the loop, so the array matches the number of
            // rows built.
            units = new Unit[device.getUnits().size()];
            for (Unit unit: device.getUnits()) {
                TableRow row = new TableRow(activity);
                TextView name = new TextView(activity);
                EditText formula = new EditText(activity);
                EditText value = new EditText(activity);

                row.setLayoutParams(new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)); //fill-parent
                row.setGravity(Gravity.CENTER_HORIZONTAL);

                name.setText(unit.getDisplay());
                TableRow.LayoutParams nameparams2 = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT); //fill-parent
                nameparams2.setMargins(10, 10, 10, 10);
                name.setLayoutParams(nameparams2);

                formula.setText(unit.getFormula());
                TableRow.LayoutParams formulaparams2 = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT); //fill-parent
                formulaparams2.setMargins(10, 10, 10, 10);
                formulaparams2.weight = 4;
                formula.setLayoutParams(formulaparams2);
                // Both fields take plain text; the formula is lowercased before it is tested and
                // saved.
                formula.setInputType(InputType.TYPE_CLASS_TEXT);

                value.setText(unit.getValue());
                TableRow.LayoutParams valueparams2 = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT); //fill-parent
                valueparams2.setMargins(10, 10, 10, 10);
                valueparams2.weight = 1;
                value.setLayoutParams(valueparams2);
                value.setInputType(InputType.TYPE_CLASS_TEXT);

                row.addView(name);
                row.addView(formula);
                row.addView(value);

                main.addView(row);
                // Ids are set per row so that the OK handler can later find these fields with
                // findViewById on the dialog.
                value.setId(VALUE_TEXT_ID + valueTextId);
                formula.setId(FORMULA_TEXT_ID + valueTextId);
                units[valueTextId++] = unit;
            }
        }


        // Close discards the edits; nothing is written to the device.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(ResourceIds.StringIds.menu_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        this.setButton(DialogInterface.BUTTON_POSITIVE, this.activity.getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Starts false, so the widget is refreshed only when units exist and every
                        // row passed validation.
                        boolean allSuccess = false;
                        // Validate formula
                        if (units != null) {
                            allSuccess = true;
                            for (int valueTextId = 0; valueTextId < units.length; valueTextId++) {
                                // Fields are found with the same index used when the rows were
                                // built, so units[i] and its texts come from the same row.
                                EditText editFormula = (EditText)findViewById(FORMULA_TEXT_ID+valueTextId);
                                EditText editValue = (EditText)findViewById(VALUE_TEXT_ID+valueTextId);
                                Unit unit = units[valueTextId];
                                String formula = editFormula.getText().toString();
                                boolean success = true;
                                // An empty formula skips testFormula and is saved as empty; any
                                // other text must pass testFormula in lower case.
                                if (!formula.equalsIgnoreCase("")) {
                                    if (!unit.testFormula(editFormula.getText().toString().toLowerCase())) success = false;
                                }
                                if (success) {
                                    // Rows are saved one by one as they pass, so if row 2 fails,
                                    // rows 0 and 1 are already written to the device.
                                    device.updateUnitFromUser(unit.getCode(), editValue.getText().toString(), editFormula.getText().toString().toLowerCase());
                                }
                                else {
                                    // The error message names the failing unit by its display
                                    // string.
                                    String english= activity.getString(unit.getDisplay());
                                    Toast toast = Toast.makeText(activity, activity.getString(ResourceIds.StringIds.msg_uniterror, english), Toast.LENGTH_LONG);
                                    toast.show();
                                    allSuccess = false;
                                    // After refuseInput the loop stops with allSuccess false, so
                                    // this handler skips both updateWidget and dismiss.
                                    refuseInput();
                                    break;
                                }
                            }
                        }
                        if (allSuccess) {
                            widget.updateWidget();
                            dialog.dismiss();
                        }
                    }
                });


        this.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(ResourceIds.StringIds.menu_reset),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reset ignores the edited fields and resets each unit by its code; with
                        // no units it only refreshes the widget and closes.
                        if (units != null) for (int i=0;i<units.length;i++) device.resetUnit(units[i].getCode());
                        widget.updateWidget();
                        dialog.dismiss();
                    }
                });

        ScrollView scrollMain = new ScrollView(activity);
        // The table sits in a ScrollView so that long unit lists can scroll.
        scrollMain.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); //fill-parent
        scrollMain.addView(main);

        int paddingPixel = (int)IHUtils.dpToPixels(10, getContext());
        // 10dp padding on top and at the sides, none at the bottom, matching ThermostatDialog.
        this.setView(scrollMain, paddingPixel, paddingPixel, paddingPixel, 0);

        // Buttons and view are all set before this call, which builds the dialog from them.
        super.onCreate(savedInstanceState);
    }
}

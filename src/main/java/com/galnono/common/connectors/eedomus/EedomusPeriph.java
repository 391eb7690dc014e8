/*
 * Holds one peripheral's attributes as public fields named in snake_case, with nested lists of
 * value and macro entries. getName picks the label to show, and toString dumps every field for
 * logging.
 */
package com.galnono.common.connectors.eedomus;

import java.util.List;

/**
 * Class for a peripheral returned by Eedomus API.
 */
public class EedomusPeriph {
    public int controller_module_id;
    public int parent_controller_module_id;
    public String custom_name;
    public int active;
    public int hidden;
    public int controller_id;
    public int module_id;
    public String value_unit;
    public int action;
    public String value_type;
    public String module_name;
    /**
     * Printed by toString through the list's own toString, so a null list shows as null.
     */
    public List<EedomusValueList> value_list;
    public List<EedomusMacro> macro_list;
    public String alias;
    public String type;
    public String sub_type;
    public int room_id;
    public int utilisation_id;
    public String last_value_change;
    public String last_value;
    public int error;
    public String active_macro;
    public String default_image;
    public String last_action;
    public int battery_alert;
    public int hide_periph_config;
    public String params;

    public String getName() {
        // custom_name wins unless it is null, empty or only whitespace, and then module_name is
        // returned, which can itself be null. Example: custom_name "  " with module_name "Lamp"
        // gives "Lamp".
        if(custom_name == null || custom_name.trim().equals("")) return module_name;
        else return custom_name;
    }

    @Override
    public String toString() {
        // Covers all 27 fields in declaration order. String fields are wrapped in single quotes,
        // while numbers and lists are not, and null fields print as null.
        return "EedomusPeriph{" +
                "controller_module_id=" + controller_module_id +
                ", parent_controller_module_id=" + parent_controller_module_id +
                ", custom_name='" + custom_name + '\'' +
                ", active=" + active +
                ", hidden=" + hidden +
                ", controller_id=" + controller_id +
                ", module_id=" + module_id +
                ", value_unit='" + value_unit + '\'' +
                ", action=" + action +
                ", value_type='" + value_type + '\'' +
                ", module_name='" + module_name + '\'' +
                ", value_list=" + value_list +
                ", macro_list=" + macro_list +
                ", alias='" + alias + '\'' +
                ", type='" + type + '\'' +
                ", sub_type='" + sub_type + '\'' +
                ", room_id=" + room_id +
                ", utilisation_id=" + utilisation_id +
                ", last_value_change='" + last_value_change + '\'' +
                ", last_value='" + last_value + '\'' +
                ", error=" + error +
                ", active_macro='" + active_macro + '\'' +
                ", default_image='" + default_image + '\'' +
                ", last_action='" + last_action + '\'' +
                ", battery_alert=" + battery_alert +
                ", hide_periph_config=" + hide_periph_config +
                ", params='" + params + '\'' +
                '}';
    }
}

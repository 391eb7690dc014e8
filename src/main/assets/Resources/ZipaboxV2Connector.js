// Zipabox V2: the devices of a Zipabox, through the Zipato cloud's API v2 (attributes of endpoints).
var conn_name = "Zipabox V2";
var conn_shortname = "ZP2";
var conn_desc = _("The devices of your Zipabox, through your Zipato account");
var conn_icon = "system_zipabox";
var conn_additionalFiles = ["CloudOAuth", "ZipatoCloud"];

var BASE = "https://my.zipato.com/zipato-web/v2/";
var BOXES = "box/";
// The device class of each attribute name
var KINDS = {STATE: "DevSwitch", INTENSITY: "DevDimmer", TEMPERATURE: "DevTemperature", HUMIDITY: "DevHygrometry"};

function attributes() {
    var list = api("GET", "attributes/full?definition=true&endpoint=true&value=true");
    var res = [];
    for (var i = 0; list.length && i < list.length; i++)
        if (KINDS[list[i].definition.name]) res.push(list[i]);
    return res;
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    var list = attributes();
    for (var i = 0; i < list.length; i++)
        IH.addDevice(KINDS[list[i].definition.name], list[i].endpoint.name, list[i].uuid, g);
    refreshDevices();
}

function refreshDevices() {
    var list = attributes();
    for (var i = 0; i < list.length; i++) {
        var a = list[i], v = a.value ? a.value.value : null;
        if (v == null) continue;
        if (a.definition.name == "STATE") IH.setSwitchStatus(a.uuid, java.lang.Boolean.valueOf(v == "true"));
        else if (a.definition.name == "INTENSITY") {
            IH.setDimmerLevel(a.uuid, java.lang.Integer.valueOf(Math.round(parseFloat(v))));
            IH.setSwitchStatus(a.uuid, java.lang.Boolean.valueOf(parseFloat(v) > 0));
        } else IH.setSimpleSensorValue(a.uuid, java.lang.Double.valueOf(parseFloat(v)));
    }
}

function setValue(devId, value) {
    return api("PUT", "attributes/" + devId + "/value", JSON.stringify({value: value})).success !== false;
}

function setSwitchStatusFromUI(devId, on) {
    return setValue(devId, on ? "true" : "false");
}

function setDimmerValue(devId, value) {
    return setValue(devId, "" + value);
}

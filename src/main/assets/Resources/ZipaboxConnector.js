// Zipabox: the lights, switches and meters of a Zipabox, through the Zipato cloud's REST API.
var conn_name = "Zipabox";
var conn_shortname = "ZP";
var conn_desc = _("The devices of your Zipabox, through your Zipato account");
var conn_icon = "system_zipabox";
var conn_additionalFiles = ["CloudOAuth", "ZipatoCloud"];

var BASE = "https://my.zipato.com/zipato-web/rest/";
var BOXES = "zipabox/";
// The device class of each attribute name
var KINDS = {STATE: "DevSwitch", TEMPERATURE: "DevTemperature", HUMIDITY: "DevHygrometry"};

// Each attribute of the lights and meters that a device shows: fn(path of the device, device, attribute)
function eachAttribute(fn) {
    var groups = ["lights", "meters"];
    for (var g = 0; g < groups.length; g++) {
        var list = api("GET", groups[g] + "/?attributes=true");
        for (var i = 0; list.length && i < list.length; i++)
            for (var a = 0; a < list[i].attributes.length; a++)
                if (KINDS[list[i].attributes[a].name])
                    fn(groups[g] + "/" + list[i].uuid + "/attributes/" + list[i].attributes[a].id, list[i], list[i].attributes[a]);
    }
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    eachAttribute(function (path, dev, attr) {
        IH.addDevice(KINDS[attr.name], dev.name, path, g);
    });
    refreshDevices();
}

function refreshDevices() {
    eachAttribute(function (path, dev, attr) {
        var v = api("GET", path + "/value").value;
        if (v == null) return;
        if (attr.name == "STATE") IH.setSwitchStatus(path, java.lang.Boolean.valueOf(v == "true"));
        else IH.setSimpleSensorValue(path, java.lang.Double.valueOf(parseFloat(v)));
    });
}

function setSwitchStatusFromUI(devId, on) {
    return api("PUT", devId + "/value", on ? "true" : "false").success == true;
}

// Wink: the lights, switches, locks and sensors of a Wink hub's account, through the Wink API (OAuth 2).
var conn_name = "Wink";
var conn_shortname = "WK";
var conn_desc = _("The lights, switches, locks and sensors of your Wink account");
var conn_icon = "winkconnector";
var conn_additionalFiles = ["CloudOAuth"];

var API = "https://api.wink.com";
var CLIENT_ID = "" + IH.internalParam("wink_client_id");
var CLIENT_SECRET = "" + IH.internalParam("wink_client_secret");
var TOKEN_URI = API + "/oauth2/token";
var TOKEN_BASIC = false;
// The device class and the plural of the API's path for each object type
var KINDS = {light_bulb: ["DevDimmer", "light_bulbs"], binary_switch: ["DevSwitch", "binary_switches"], lock: ["DevLock", "locks"]};

var conn_configuration = {
    steps: [
        {type: "oauth2", title: _("Sign in to your Wink account"), oauth2: {
            client_id: CLIENT_ID, client_secret: CLIENT_SECRET,
            authorize_uri: API + "/oauth2/authorize", token_uri: TOKEN_URI,
            redirect_uri: "" + IH.internalParam("oauth_redirect_uri"), secret_in_body: true}},
        {type: "progress", title: _("Reading your account..."), handler: "checkAccount"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

function tokenEnded(r) {
    return r.errors != null && r.errors.length > 0;
}

function api(method, path, body) {
    return oauthRequest(method, API + path, body);
}

function checkAccount(params) {
    var me = bearerGet(API + "/users/me", params.access_token);
    if (!me.data || !me.data.user_id) return {status: "error", message: _("Could not read your Wink account")};
    return {status: "success", message: "", payload: {uniqueId: me.data.user_id, pref_systemname: "Wink " + me.data.first_name}};
}

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return "30 s";
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    var devices = api("GET", "/users/me/wink_devices").data || [];
    for (var i = 0; i < devices.length; i++) {
        var d = devices[i];
        var id = d.object_type + "-" + d.object_id;
        if (KINDS[d.object_type])
            IH.addDevice(KINDS[d.object_type][0], d.name, id, g);
        else if (d.object_type == "sensor_pod") {
            if (d.last_reading.temperature != null) IH.addDevice("DevTemperature", d.name, id + "-temp", g);
            if (d.last_reading.opened != null) IH.addDevice("DevDoor", d.name, id + "-door", g);
        }
    }
    refreshDevices();
}

function refreshDevices() {
    var devices = api("GET", "/users/me/wink_devices").data || [];
    for (var i = 0; i < devices.length; i++) {
        var d = devices[i], r = d.last_reading;
        var id = d.object_type + "-" + d.object_id;
        if (d.object_type == "light_bulb") {
            IH.setSwitchStatus(id, java.lang.Boolean.valueOf(r.powered));
            IH.setDimmerLevel(id, java.lang.Integer.valueOf(Math.round(r.brightness * 100)));
        } else if (d.object_type == "binary_switch")
            IH.setSwitchStatus(id, java.lang.Boolean.valueOf(r.powered));
        else if (d.object_type == "lock")
            IH.setLockStatus(id, java.lang.Boolean.valueOf(r.locked));
        else if (d.object_type == "sensor_pod") {
            if (r.temperature != null) IH.setSimpleSensorValue(id + "-temp", java.lang.Double.valueOf(r.temperature));
            if (r.opened != null) IH.setSecuritySensorTripped(id + "-door", java.lang.Boolean.valueOf(r.opened));
        }
        if (r.battery != null) IH.device_setBatteryLevel(id, java.lang.Integer.valueOf(Math.round(r.battery * 100)));
        IH.device_setStatusUnknown(id, r.connection == false);
    }
}

// Sets the desired state of a device ("<object type>-<object id>")
function desire(devId, state) {
    var p = ("" + devId).split("-");
    return api("PUT", "/" + KINDS[p[0]][1] + "/" + p[1] + "/desired_state", {desired_state: state}).data != null;
}

function setSwitchStatusFromUI(devId, on) {
    return desire(devId, {powered: on == true});
}

function setDimmerValue(devId, value) {
    return desire(devId, {powered: value > 0, brightness: value / 100});
}

function setLockStatusFromUI(devId, locked) {
    return desire(devId, {locked: locked == true});
}

function deleteConnector() {
}

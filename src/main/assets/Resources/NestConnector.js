// Nest: the thermostats, smoke and CO alarms and cameras of a Nest account, through the Nest API (REST, OAuth 2).
var conn_name = "Nest";
var conn_shortname = "NS";
var conn_desc = _("The thermostats, smoke alarms and cameras of your Nest account");
var conn_icon = "nestconnector";
var conn_additionalFiles = ["CloudOAuth"];

var API = "https://developer-api.nest.com";
var MODES = ["heat", "cool", "heat-cool", "eco", "off"];

var conn_configuration = {
    steps: [
        {type: "oauth2", title: _("Sign in to your Nest account"), oauth2: {
            client_id: "" + IH.internalParam("nest_client_id"), client_secret: "" + IH.internalParam("nest_client_secret"),
            authorize_uri: "https://home.nest.com/login/oauth2", token_uri: "https://api.home.nest.com/oauth2/access_token",
            redirect_uri: "" + IH.internalParam("oauth_redirect_uri"), secret_in_body: true}},
        {type: "progress", title: _("Reading your account..."), handler: "checkAccount"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

function num(v) { return java.lang.Double.valueOf(parseFloat(v)); }

function headers(token) {
    return {"Authorization": "Bearer " + token, "Accept": "application/json", "Content-Type": "application/json"};
}

function read(token) {
    return bearerGet(API + "/", token);
}

function checkAccount(params) {
    var all = read(params.access_token);
    if (!all.structures) return {status: "error", message: _("Could not read your Nest account")};
    for (var id in all.structures)
        return {status: "success", message: "", payload: {uniqueId: id, pref_systemname: "Nest " + all.structures[id].name}};
    return {status: "error", message: _("Could not read your Nest account")};
}

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return "60 s";
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    var d = read(IH.getSetting_Str("access_token")).devices || {};
    var modes = {};
    for (var m = 0; m < MODES.length; m++)
        modes[MODES[m]] = {id: MODES[m], name: _(MODES[m])};
    for (var t in d.thermostats) {
        IH.addDevice("DevThermostat", d.thermostats[t].name, t, g);
        IH.device_setThermostatAvailableModeValues(t, modes);
        IH.addDevice("DevHygrometry", d.thermostats[t].name + " " + _("humidity"), t + "_hygro", g);
    }
    for (var s in d.smoke_co_alarms) {
        IH.addDevice("DevSmoke", d.smoke_co_alarms[s].name + " " + _("smoke"), s + "_smoke", g);
        IH.addDevice("DevGasAlert", d.smoke_co_alarms[s].name + " " + _("CO"), s + "_co", g);
    }
    for (var c in d.cameras)
        IH.addDevice("DevCamera", d.cameras[c].name, c, g);
    refreshDevices();
}

function refreshDevices() {
    var d = read(IH.getSetting_Str("access_token")).devices || {};
    for (var t in d.thermostats) {
        var th = d.thermostats[t];
        IH.setSimpleSensorValue(t, num(th.ambient_temperature_c));
        IH.device_setThermostatMode(t, th.hvac_mode);
        IH.device_setThermostatSetPoint(t, num(th.target_temperature_c), 0);
        IH.setSimpleSensorValue(t + "_hygro", num(th.humidity));
        IH.device_setStatusUnknown(t, !th.is_online);
    }
    for (var s in d.smoke_co_alarms) {
        var a = d.smoke_co_alarms[s];
        IH.setSecuritySensorTripped(s + "_smoke", java.lang.Boolean.valueOf(a.smoke_alarm_state != "ok"));
        IH.setSecuritySensorTripped(s + "_co", java.lang.Boolean.valueOf(a.co_alarm_state != "ok"));
    }
    for (var c in d.cameras) {
        snapshots[c] = "" + d.cameras[c].snapshot_url;
        IH.setCameraUrls(c, d.cameras[c].snapshot_url, d.cameras[c].web_url, true);
    }
}

var snapshots = {};

function getCameraSnapshotUrl(devId) {
    return snapshots[devId];
}

function put(devId, body) {
    var r = IH.httpPutHeadSync(API + "/devices/thermostats/" + devId, JSON.stringify(body), headers(IH.getSetting_Str("access_token")));
    return r != null && ("" + r).indexOf("error") < 0;
}

function system_setThermostatSetPoint(devId, value, index) {
    return put(devId, {target_temperature_c: value});
}

function system_setThermostatMode(devId, modeId) {
    return put(devId, {hvac_mode: "" + modeId});
}

function deleteConnector() {
}

// Qivivo: the thermostat and the heaters' wireless modules of a Qivivo account, through the Qivivo API v2 (OAuth 2).
var conn_name = "Qivivo";
var conn_shortname = "QV";
var conn_desc = _("The thermostat and heaters of your Qivivo account");
var conn_icon = "qivivoconnector";
var conn_additionalFiles = ["CloudOAuth"];

var API = "https://data.qivivo.com/api/v2";
var TOKEN_URI = "https://account.qivivo.com/oauth/token";
var CLIENT_ID = "" + IH.internalParam("qivivo_client_id");
var CLIENT_SECRET = "" + IH.internalParam("qivivo_client_secret");
var TOKEN_BASIC = false;

var conn_configuration = {
    steps: [
        {type: "oauth2", title: _("Sign in to your Qivivo account"), oauth2: {
            client_id: CLIENT_ID, client_secret: CLIENT_SECRET,
            authorize_uri: "https://account.qivivo.com/oauth/authorize", token_uri: TOKEN_URI,
            redirect_uri: "" + IH.internalParam("oauth_redirect_uri"), secret_in_body: true,
            scope: "user_basic_information read_devices read_thermostats read_wireless_modules update_thermostats"}},
        {type: "progress", title: _("Reading your account..."), handler: "checkAccount"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

function num(v) { return java.lang.Double.valueOf(parseFloat(v)); }

function tokenEnded(r) {
    return r.error == "invalid_token";
}

function api(path, body) {
    return oauthRequest(body ? "POST" : "GET", API + path, body);
}

function checkAccount(params) {
    var r = bearerGet(API + "/users/current", params.access_token);
    if (!r.user_uuid) return {status: "error", message: _("Could not read your Qivivo account")};
    return {status: "success", message: "", payload: {uniqueId: r.user_uuid, pref_systemname: "Qivivo"}};
}

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return "300 s";
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    var devices = api("/devices").devices || [];
    for (var i = 0; i < devices.length; i++) {
        var d = devices[i];
        if (d.type == "thermostat") {
            IH.addDevice("DevThermostat", _("Thermostat"), d.uuid, g);
            IH.addDevice("DevHygrometry", _("Humidity"), d.uuid + "_hygro", g);
        } else if (d.type == "wireless-module")
            IH.addDevice("DevGenericSensor", api("/devices/wireless-modules/" + d.uuid + "/info").name, d.uuid, g);
    }
    refreshDevices();
}

function refreshDevices() {
    var devices = api("/devices").devices || [];
    for (var i = 0; i < devices.length; i++) {
        var d = devices[i];
        if (d.type == "thermostat") {
            var t = api("/devices/thermostats/" + d.uuid + "/temperature");
            IH.setSimpleSensorValue(d.uuid, num(t.temperature));
            IH.device_setThermostatSetPoint(d.uuid, num(t.current_temperature_order), 0);
            IH.setSimpleSensorValue(d.uuid + "_hygro", num(api("/devices/thermostats/" + d.uuid + "/humidity").humidity));
        } else if (d.type == "wireless-module")
            IH.setStringSensorValue(d.uuid, _(api("/devices/wireless-modules/" + d.uuid + "/info").current_pilot_wire_order));
    }
}

// A set point for the next two hours
function system_setThermostatSetPoint(devId, value, index) {
    var r = api("/devices/thermostats/" + devId + "/temperature/temporary-instruction", {temperature: value, duration: 120});
    return r.message == "ok";
}

function deleteConnector() {
}

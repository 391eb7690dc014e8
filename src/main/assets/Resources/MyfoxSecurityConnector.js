// Somfy Protect: the alarm, sensors and cameras of a Somfy Protect (formerly Myfox) account, through its API (OAuth 2).
var conn_name = "Somfy Protect";
var conn_shortname = "MFS";
var conn_desc = _("The alarm, sensors and cameras of your Somfy Protect account");
var conn_icon = "system_myfoxsec";
var conn_additionalFiles = ["CloudOAuth"];

var API = "https://api.myfox.io/v3";
var TOKEN_URI = "https://accounts.somfy.com/oauth/oauth/v2/token";
var CLIENT_ID = "" + IH.internalParam("somfyprotect_client_id");
var CLIENT_SECRET = "" + IH.internalParam("somfyprotect_client_secret");
var TOKEN_BASIC = false;
var STATES = ["disarmed", "partial", "armed"];
var KINDS = {pir: "DevMotion", tag: "DevDoor", camera: "DevCamera", myfox_camera: "DevCamera", smoke: "DevSmoke"};

var conn_configuration = {
    steps: [
        {type: "oauth2", title: _("Sign in to your Somfy Protect account"), oauth2: {
            client_id: CLIENT_ID, client_secret: CLIENT_SECRET,
            authorize_uri: "https://accounts.somfy.com/oauth/oauth/v2/auth", token_uri: TOKEN_URI,
            redirect_uri: "" + IH.internalParam("oauth_redirect_uri"), secret_in_body: true}},
        {type: "progress", title: _("Reading your account..."), handler: "checkAccount"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

function tokenEnded(r) {
    return r.error == "invalid_token";
}

function api(method, path, body) {
    return oauthRequest(method, API + path, body);
}

function checkAccount(params) {
    var r = bearerGet(API + "/site", params.access_token);
    if (!r.items || r.items.length == 0) return {status: "error", message: _("No home in your Somfy Protect account")};
    return {status: "success", message: "", payload: {uniqueId: r.items[0].site_id, pref_systemname: "Somfy Protect " + r.items[0].label}};
}

var sites = {};

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return "30 s";
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    var values = {};
    for (var s = 0; s < STATES.length; s++)
        values[STATES[s]] = {id: STATES[s], name: _(STATES[s])};
    var r = api("GET", "/site");
    for (var i = 0; r.items && i < r.items.length; i++) {
        var site = r.items[i];
        IH.addDevice("DevAlarmState", site.label, site.site_id, g);
        IH.setMultiSwitchAvailableValues(site.site_id, values);
        var devs = api("GET", "/site/" + site.site_id + "/device");
        for (var d = 0; devs.items && d < devs.items.length; d++) {
            var dev = devs.items[d];
            var cls = KINDS[dev.device_definition.type];
            if (!cls) continue;
            IH.addDevice(cls, dev.label, dev.device_id, g);
            sites[dev.device_id] = site.site_id;
        }
    }
    refreshDevices();
}

function refreshDevices() {
    var r = api("GET", "/site");
    for (var i = 0; r.items && i < r.items.length; i++) {
        var site = r.items[i];
        IH.setMultiSwitchValue(site.site_id, site.security_level);
        var devs = api("GET", "/site/" + site.site_id + "/device");
        for (var d = 0; devs.items && d < devs.items.length; d++) {
            var dev = devs.items[d];
            if (!KINDS[dev.device_definition.type]) continue;
            if (dev.status.battery_level != null)
                IH.device_setBatteryLevel(dev.device_id, java.lang.Integer.valueOf(dev.status.battery_level));
            IH.device_setStatusUnknown(dev.device_id, dev.status.device_lost == true);
            if (KINDS[dev.device_definition.type] != "DevCamera")
                IH.setSecuritySensorArmed(dev.device_id, java.lang.Boolean.valueOf(site.security_level != "disarmed"));
        }
    }
}

function setAlarmStateStatus(devId, stateId, pin) {
    var r = api("PUT", "/site/" + devId + "/security", {status: "" + stateId});
    if (!r.task_id) return false;
    IH.setMultiSwitchValue(devId, "" + stateId);
    return true;
}

function getCameraSnapshotUrl(devId) {
    return API + "/site/" + sites[devId] + "/device/" + devId + "/camera/snapshot";
}

function getCameraSnapshotHeaders(devId) {
    return {"Authorization": "Bearer " + IH.getSetting_Str("access_token")};
}

function deleteConnector() {
}

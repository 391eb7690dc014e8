// Heatzy Pilote: the pilot-wire boxes of a Heatzy account, through the Gizwits cloud API that Heatzy uses.
var conn_name = "Heatzy Pilote";
var conn_shortname = "HP";
var conn_desc = _("The heaters of your Heatzy account");
var conn_icon = "heatzypiloteconnector";
var conn_additionalFiles = ["CloudOAuth"];

var API = "https://euapi.gizwits.com/app";
var APP_ID = "" + IH.internalParam("heatzy_application_id");
var MODES = ["cft", "eco", "fro", "stop"];

var conn_configuration = {
    steps: [
        {type: "standard", title: _("Your Heatzy account"), fields: [
            {type: "text", id: "username", name: _("E-mail"), placeholder: "name@example.com"},
            {type: "password", id: "password", name: _("Password"), placeholder: _("Password")}]},
        {type: "progress", title: _("Signing in..."), handler: "signIn"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

function headers(token) {
    var h = {"X-Gizwits-Application-Id": APP_ID, "Content-Type": "application/json", "Accept": "application/json"};
    if (token) h["X-Gizwits-User-token"] = "" + token;
    return h;
}

function login(username, password) {
    return parseJson(IH.httpPostHeadRawSync(API + "/login", JSON.stringify({username: "" + username, password: "" + password, lang: "en"}), headers()));
}

function signIn(params) {
    var t = login(params.username, params.password);
    if (!t.token) return {status: "error", message: _("Wrong e-mail or password")};
    return {status: "success", message: "", payload: {uniqueId: t.uid, token: t.token, pref_systemname: "Heatzy"}};
}

// A request with the account's token, signing in again when the token has expired
function api(method, path, body) {
    for (var i = 0; i < 2; i++) {
        var h = headers(IH.getSetting_Str("token"));
        var r = method == "GET" ? IH.httpGetSync(API + path, h) : IH.httpPostHeadRawSync(API + path, JSON.stringify(body), h);
        var res = parseJson(r);
        if (res.error_code != 9004) return res;
        var t = login(IH.getSetting_Str("username"), IH.getSetting_Str("password"));
        if (!t.token) return res;
        IH.setSetting_Str("token", t.token);
    }
    return res;
}

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return "60 s";
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    var b = api("GET", "/bindings?limit=20&skip=0");
    var values = {};
    for (var m = 0; m < MODES.length; m++)
        values[MODES[m]] = {id: MODES[m], name: _(MODES[m])};
    for (var i = 0; b.devices && i < b.devices.length; i++) {
        var d = b.devices[i];
        IH.addDevice("DevMultiSwitch", d.dev_alias, d.did, g);
        IH.setMultiSwitchAvailableValues(d.did, values);
    }
    refreshDevices();
}

function refreshDevices() {
    var b = api("GET", "/bindings?limit=20&skip=0");
    for (var i = 0; b.devices && i < b.devices.length; i++) {
        var d = b.devices[i];
        IH.device_setStatusUnknown(d.did, !d.is_online);
        var data = api("GET", "/devdata/" + d.did + "/latest");
        if (data.attr) IH.setMultiSwitchValue(d.did, "" + data.attr.mode);
    }
}

function setMultiSwitchStatus(devId, valueId) {
    var res = api("POST", "/control/" + devId, {attrs: {mode: MODES.indexOf("" + valueId)}});
    if (res.error_code) return false;
    IH.setMultiSwitchValue(devId, "" + valueId);
    return true;
}

function deleteConnector() {
}

// Netatmo: the weather stations of a Netatmo account and their modules, through the Netatmo API (OAuth 2).
var conn_name = "Netatmo";
var conn_shortname = "NM";
var conn_desc = _("The weather stations of your Netatmo account");
var conn_icon = "system_netatmo";
var conn_additionalFiles = ["CloudOAuth"];

var API = "https://api.netatmo.com";
var CLIENT_ID = "" + IH.internalParam("netatmoweather_client_id");
var CLIENT_SECRET = "" + IH.internalParam("netatmoweather_client_secret");
var TOKEN_URI = API + "/oauth2/token";
var TOKEN_BASIC = false;
// The devices of each module type, with the dashboard value each one shows (a key or [key, multi-sensor key])
var KINDS = {
    NAMain: [["DevTempHygro", "th"], ["DevCO2", "co2"], ["DevNoise", "noise"], ["DevPressure", "pressure"]],
    NAModule1: [["DevTempHygro", "th"]],
    NAModule4: [["DevTempHygro", "th"], ["DevCO2", "co2"]],
    NAModule3: [["DevRain", "rain"]],
    NAModule2: [["DevWind", "wind"]]
};
var VALUES = {
    th: [["Temperature", "temp"], ["Humidity", "hygro"]], co2: "CO2", noise: "Noise", pressure: "Pressure",
    rain: [["Rain", "rain"], ["sum_rain_24", "rainacc"]], wind: [["WindStrength", "wind"], ["WindAngle", "winddirection"]]
};
var MEASURES = {temp: "Temperature", hygro: "Humidity", co2: "CO2", noise: "Noise", pressure: "Pressure", rain: "Rain", wind: "WindStrength"};

var conn_configuration = {
    steps: [
        {type: "oauth2", title: _("Sign in to your Netatmo account"), oauth2: {
            client_id: CLIENT_ID, client_secret: CLIENT_SECRET,
            authorize_uri: API + "/oauth2/authorize", token_uri: TOKEN_URI,
            redirect_uri: "" + IH.internalParam("oauth_redirect_uri"), scope: "read_station", secret_in_body: true}},
        {type: "progress", title: _("Reading your account..."), handler: "checkAccount"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

function num(v) { return java.lang.Double.valueOf(parseFloat(v)); }

// Netatmo's codes of an invalid and an ended access token
function tokenEnded(r) {
    return r.error != null && (r.error.code == 2 || r.error.code == 3);
}

function api(path) {
    return oauthRequest("GET", API + path);
}

function checkAccount(params) {
    var r = bearerGet(API + "/api/getstationsdata", params.access_token);
    if (!r.body || r.body.devices.length == 0) return {status: "error", message: _("No weather station in your Netatmo account")};
    return {status: "success", message: "", payload: {uniqueId: r.body.devices[0]._id.replace(/:/g, ""),
        pref_systemname: "Netatmo " + r.body.devices[0].station_name}};
}

var modules = {};

// Each module of each station, with its station
function eachModule(stations, fn) {
    for (var i = 0; i < stations.length; i++) {
        fn(stations[i], stations[i]);
        for (var m = 0; stations[i].modules && m < stations[i].modules.length; m++)
            fn(stations[i], stations[i].modules[m]);
    }
}

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return "600 s";
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    var r = api("/api/getstationsdata");
    eachModule(r.body ? r.body.devices : [], function (station, mod) {
        var kinds = KINDS[mod.type] || [];
        for (var k = 0; k < kinds.length; k++) {
            var id = mod._id.replace(/:/g, "") + "_" + kinds[k][1];
            IH.addDevice(kinds[k][0], mod.module_name + (k > 0 ? " " + _(kinds[k][1]) : ""), id, g);
            modules[id] = {device: station._id, module: mod._id};
            var values = VALUES[kinds[k][1]];
            if (typeof values == "string") values = [[values, kinds[k][1]]];
            for (var v = 0; v < values.length; v++)
                if (MEASURES[values[v][1]]) IH.addDeviceGraphDimension(id, values[v][1], true);
        }
    });
    refreshDevices();
}

function refreshDevices() {
    var r = api("/api/getstationsdata");
    eachModule(r.body ? r.body.devices : [], function (station, mod) {
        var kinds = KINDS[mod.type] || [];
        var data = mod.dashboard_data || {};
        for (var k = 0; k < kinds.length; k++) {
            var id = mod._id.replace(/:/g, "") + "_" + kinds[k][1];
            var values = VALUES[kinds[k][1]];
            if (typeof values == "string") {
                if (data[values] != null) IH.setSimpleSensorValue(id, num(data[values]));
            } else
                for (var v = 0; v < values.length; v++)
                    if (data[values[v][0]] != null) IH.setMultiSensorValue(id, values[v][1], num(data[values[v][0]]));
            if (mod.battery_percent != null) IH.device_setBatteryLevel(id, java.lang.Integer.valueOf(mod.battery_percent));
            IH.device_setStatusUnknown(id, mod.reachable == false);
        }
    });
}

function getGraphableValues(devId, type, start, end) {
    var res = new java.util.ArrayList();
    var m = modules[devId];
    if (!m || !MEASURES[type]) return res;
    var path = "/api/getmeasure?device_id=" + encodeURIComponent(m.device) + (m.module != m.device ? "&module_id=" + encodeURIComponent(m.module) : "")
        + "&scale=30min&type=" + MEASURES[type] + "&optimize=false&date_begin=" + Math.floor(start / 1000) + "&date_end=" + Math.floor(end / 1000);
    var body = api(path).body || {};
    for (var t in body)
        res.add(new java.util.AbstractMap.SimpleEntry(java.lang.Long.valueOf(parseInt(t, 10) * 1000), num(body[t][0])));
    return res;
}

function deleteConnector() {
}

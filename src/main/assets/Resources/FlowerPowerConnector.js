// Flower Power: the plants of a Parrot Flower Power account, through the Flower Power cloud API.
var conn_name = "Flower Power";
var conn_shortname = "FP";
var conn_desc = _("The plants of your Flower Power account");
var conn_icon = "flowerpowerconnector";
var conn_additionalFiles = ["CloudOAuth"];

var API = "https://api-flower-power-pot.parrot.com";
var CLIENT_ID = "" + IH.internalParam("flowerpower_client_id");
var CLIENT_SECRET = "" + IH.internalParam("flowerpower_client_secret");
var IHMain = Packages.com.galnono.common.common.IHMain;

var conn_configuration = {
    steps: [
        {type: "standard", title: _("Your Flower Power account"), fields: [
            {type: "text", id: "username", name: _("E-mail"), placeholder: "name@example.com"},
            {type: "password", id: "password", name: _("Password"), placeholder: _("Password")}]},
        {type: "progress", title: _("Signing in..."), handler: "signIn"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

function num(v) { return v == null ? null : java.lang.Double.valueOf(parseFloat(v)); }

function authenticate(query) {
    return parseJson(IH.httpGetSync(API + "/user/v1/authenticate?client_id=" + encodeURIComponent(CLIENT_ID)
        + "&client_secret=" + encodeURIComponent(CLIENT_SECRET) + "&" + query));
}

function signIn(params) {
    var t = authenticate("grant_type=password&username=" + encodeURIComponent("" + params.username)
        + "&password=" + encodeURIComponent("" + params.password));
    if (!t.access_token) return {status: "error", message: _("Wrong e-mail or password")};
    var p = bearerGet(API + "/user/v4/profile", t.access_token);
    return {status: "success", message: "", payload: {uniqueId: p.user_profile.username, pref_systemname: "Flower Power",
        access_token: t.access_token, refresh_token: t.refresh_token}};
}

function api(path) {
    var r = bearerGet(API + path, IH.getSetting_Str("access_token"));
    if (r.error == "invalid_token") {
        var t = authenticate("grant_type=refresh_token&refresh_token=" + encodeURIComponent("" + IH.getSetting_Str("refresh_token")));
        if (!t.access_token) return r;
        IH.setSetting_Str("access_token", t.access_token);
        IH.setSetting_Str("refresh_token", t.refresh_token);
        r = bearerGet(API + path, t.access_token);
    }
    return r;
}

var prefix = "";

function initConnector(uniqueId, init) {
    prefix = uniqueId + "_";
}

// The plant device itself: its readings have no IH setter
function device(id) {
    return IHMain.getInstance().findDeviceFromUniqueID(prefix + id);
}

function getRefreshRate() {
    return "900 s";
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    var sync = api("/sensor_data/v3/sync");
    var battery = {};
    for (var s = 0; sync.sensors && s < sync.sensors.length; s++)
        battery[sync.sensors[s].sensor_serial] = sync.sensors[s].battery_level.level_percent;
    for (var i = 0; sync.locations && i < sync.locations.length; i++) {
        var loc = sync.locations[i];
        IH.addDevice("DevPlant", loc.plant_nickname, loc.location_identifier, g);
        var plant = device(loc.location_identifier);
        plant.setSensorAttached(loc.sensor_serial);
        IH.addDeviceGraphDimension(loc.location_identifier, "temp", true);
        IH.addDeviceGraphDimension(loc.location_identifier, "hygro", true);
        IH.addDeviceGraphDimension(loc.location_identifier, "luminosity", true);
        if (battery[loc.sensor_serial] != null)
            IH.device_setBatteryLevel(loc.location_identifier, java.lang.Integer.valueOf(battery[loc.sensor_serial]));
    }
    refreshDevices();
}

function gauge(status, key) {
    return status[key] ? num(status[key].gauge_values.current_value) : null;
}

function refreshDevices() {
    var garden = api("/sensor_data/v4/garden_locations_status");
    for (var i = 0; garden.locations && i < garden.locations.length; i++) {
        var st = garden.locations[i];
        var plant = device(st.location_identifier);
        if (plant == null) continue;
        if (st.last_sample_utc) plant.setLastTransmission(new java.util.Date(Date.parse(st.last_sample_utc)));
        plant.setSensorValues(gauge(st, "air_temperature"), gauge(st, "soil_moisture"), gauge(st, "light"));
    }
}

function iso(ms) {
    return new Date(ms).toISOString().substring(0, 19) + "Z";
}

function getGraphableValues(devId, type, start, end) {
    var res = new java.util.ArrayList();
    var key = {temp: "air_temperature_celsius", hygro: "vwc_percent", luminosity: "light"}[type];
    var r = api("/sensor_data/v2/sample/location/" + devId + "?from_datetime_utc=" + iso(start) + "&to_datetime_utc=" + iso(end));
    for (var i = 0; key && r.samples && i < r.samples.length; i++)
        res.add(new java.util.AbstractMap.SimpleEntry(java.lang.Long.valueOf(Date.parse(r.samples[i].capture_datetime_utc)), num(r.samples[i][key])));
    return res;
}

function deleteConnector() {
}

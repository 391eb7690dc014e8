// Shared by the Xee scripts (loaded through their conn_additionalFiles): the cars of the account, with
// the API paths (API, CARS, CARS_STATUS, TOKEN_URI) and tokenEnded(answer) that each script gives.

function num(v) { return java.lang.Double.valueOf(parseFloat(v)); }

function api(path) {
    return oauthRequest("GET", API + path);
}

function checkAccount(params) {
    var me = bearerGet(API + "/users/me", params.access_token);
    if (!me.id) return {status: "error", message: _("Could not read your Xee account")};
    return {status: "success", message: "", payload: {uniqueId: "" + me.id, pref_systemname: "Xee " + me.firstName}};
}

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return "120 s";
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    var cars = api(CARS);
    for (var i = 0; i < cars.length; i++) {
        IH.addDevice("DevMapGeneric", cars[i].name, cars[i].id + "-map", g);
        IH.addDevice("DevTank", cars[i].name + " " + _("fuel"), cars[i].id + "-fuel", g);
        IH.addDevice("DevGenericSensor", cars[i].name + " " + _("odometer"), cars[i].id + "-odometer", g);
    }
    refreshDevices();
}

function refreshDevices() {
    var cars = api(CARS);
    for (var i = 0; i < cars.length; i++) {
        var s = api(CARS_STATUS + cars[i].id + "/status");
        if (s.location)
            IH.setDeviceParam(cars[i].id + "-map", "data", JSON.stringify({latitude: s.location.latitude, longitude: s.location.longitude}));
        for (var k = 0; s.signals && k < s.signals.length; k++) {
            if (s.signals[k].name == "FuelLevel") IH.setSimpleSensorValue(cars[i].id + "-fuel", num(s.signals[k].value));
            if (s.signals[k].name == "Odometer") IH.setStringSensorValue(cars[i].id + "-odometer", Math.round(s.signals[k].value) + " km");
        }
    }
}

function deleteConnector() {
}

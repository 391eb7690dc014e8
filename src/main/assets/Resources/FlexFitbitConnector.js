// Fitbit: the activity trackers and scale of a Fitbit account, through the Fitbit Web API (OAuth 2).
var conn_name = "Fitbit";
var conn_shortname = "FF";
var conn_desc = _("Steps, calories, distance, floors and weight of your Fitbit account");
var conn_icon = "flexfitbitconnector";
var conn_additionalFiles = ["CloudOAuth"];

var API = "https://api.fitbit.com";
var CLIENT_ID = "" + IH.internalParam("fitbit_client_id");
var CLIENT_SECRET = "" + IH.internalParam("fitbit_client_secret");
var TOKEN_URI = API + "/oauth2/token";
var TOKEN_BASIC = true;

var conn_configuration = {
    steps: [
        {type: "oauth2", title: _("Sign in to your Fitbit account"), oauth2: {
            client_id: CLIENT_ID, client_secret: CLIENT_SECRET,
            authorize_uri: "https://www.fitbit.com/oauth2/authorize", token_uri: TOKEN_URI,
            redirect_uri: "" + IH.internalParam("oauth_redirect_uri"), scope: "activity weight profile settings"}},
        {type: "progress", title: _("Reading your account..."), handler: "checkAccount"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

var TRACKERS = [
    {id: "steps", cls: "DevTrackerSteps", name: "Steps", goal: "steps"},
    {id: "calories", cls: "DevTrackerCalories", name: "Calories", goal: "caloriesOut"},
    {id: "distance", cls: "DevTrackerDistance", name: "Distance", goal: "distance"},
    {id: "floors", cls: "DevTrackerFloors", name: "Floors", goal: "floors"}
];

function num(v) { return java.lang.Double.valueOf(parseFloat(v)); }

function tokenEnded(r) {
    return r.errors != null && r.errors[0].errorType == "expired_token";
}

function api(path) {
    return oauthRequest("GET", API + path);
}

function checkAccount(params) {
    var p = bearerGet(API + "/1/user/-/profile.json", params.access_token);
    if (!p.user) return {status: "error", message: _("Could not read your Fitbit account")};
    return {status: "success", message: "", payload: {uniqueId: p.user.encodedId, pref_systemname: "Fitbit " + p.user.displayName}};
}

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return "600 s";
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    for (var i = 0; i < TRACKERS.length; i++) {
        IH.addDevice(TRACKERS[i].cls, _(TRACKERS[i].name), TRACKERS[i].id, g);
        IH.addDeviceGraphDimension(TRACKERS[i].id, TRACKERS[i].id, true);
    }
    IH.addDevice("DevTrackerWeight", _("Weight"), "weight", g);
    IH.addDeviceGraphDimension("weight", "weight", true);
    refreshDevices();
}

function refreshDevices() {
    var day = api("/1/user/-/activities/date/today.json");
    if (day && day.summary) {
        var s = day.summary;
        var values = {steps: s.steps, calories: s.caloriesOut, distance: 0, floors: s.floors};
        for (var d = 0; d < s.distances.length; d++)
            if (s.distances[d].activity == "total") values.distance = s.distances[d].distance;
        for (var i = 0; i < TRACKERS.length; i++) {
            var t = TRACKERS[i];
            IH.setSimpleSensorValue(t.id, num(values[t.id]));
            IH.device_setGoalType(t.id, t.goal);
            if (day.goals[t.goal] != null) IH.device_setGoalValue(t.id, num(day.goals[t.goal]));
        }
    }
    var w = api("/1/user/-/body/log/weight/date/today/1m.json");
    if (w && w.weight && w.weight.length > 0)
        IH.setSimpleSensorValue("weight", num(w.weight[w.weight.length - 1].weight));
    var goal = api("/1/user/-/body/log/weight/goal.json");
    if (goal && goal.goal) {
        IH.device_setGoalType("weight", "weight");
        IH.device_setGoalValue("weight", num(goal.goal.weight));
        IH.device_setStartWeight("weight", num(goal.goal.startWeight));
    }
    var devices = api("/1/user/-/devices.json");
    for (var k = 0; devices && k < devices.length; k++) {
        var ids = devices[k].type == "SCALE" ? ["weight"] : ["steps", "calories", "distance", "floors"];
        for (var j = 0; j < ids.length; j++)
            IH.device_setBatteryLevel(ids[j], java.lang.Integer.valueOf(devices[k].batteryLevel));
    }
}

function day(ms) {
    var d = new Date(ms);
    return d.getFullYear() + "-" + ("0" + (d.getMonth() + 1)).slice(-2) + "-" + ("0" + d.getDate()).slice(-2);
}

function getGraphableValues(devId, type, start, end) {
    var res = new java.util.ArrayList();
    var series = devId == "weight" ? "body/weight" : "activities/" + devId;
    var r = api("/1/user/-/" + series + "/date/" + day(start) + "/" + day(end) + ".json");
    var list = r[series.replace("/", "-")];
    for (var i = 0; list && i < list.length; i++) {
        var p = list[i].dateTime.split("-");
        var t = new Date(parseInt(p[0], 10), parseInt(p[1], 10) - 1, parseInt(p[2], 10)).getTime();
        res.add(new java.util.AbstractMap.SimpleEntry(java.lang.Long.valueOf(t), num(list[i].value)));
    }
    return res;
}

function deleteConnector() {
    IH.httpPostHeadSync(API + "/oauth2/revoke", {token: "" + IH.getSetting_Str("access_token")},
        {"Authorization": "Basic " + IH.encodeBase64(CLIENT_ID + ":" + CLIENT_SECRET), "Content-Type": "application/x-www-form-urlencoded"});
}

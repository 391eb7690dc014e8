// Jawbone: the UP band and weight of a Jawbone UP account, through the UP API (OAuth 2).
var conn_name = "Jawbone";
var conn_shortname = "JB";
var conn_desc = _("Steps, distance, calories and weight of your Jawbone UP account");
var conn_icon = "system_jawbone";
var conn_additionalFiles = ["CloudOAuth"];

var API = "https://jawbone.com/nudge/api/v.1.1";
var TOKEN_URI = "https://jawbone.com/auth/oauth2/token";
var CLIENT_ID = "" + IH.internalParam("jawbone_client_id");
var CLIENT_SECRET = "" + IH.internalParam("jawbone_client_secret");
var TOKEN_BASIC = false;

var conn_configuration = {
    steps: [
        {type: "oauth2", title: _("Sign in to your Jawbone UP account"), oauth2: {
            client_id: CLIENT_ID, client_secret: CLIENT_SECRET,
            authorize_uri: "https://jawbone.com/auth/oauth2/auth", token_uri: TOKEN_URI,
            redirect_uri: "" + IH.internalParam("oauth_redirect_uri"), scope: "basic_read move_read weight_read", secret_in_body: true}},
        {type: "progress", title: _("Reading your account..."), handler: "checkAccount"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

function num(v) { return java.lang.Double.valueOf(parseFloat(v)); }

function tokenEnded(r) {
    return r.meta != null && r.meta.code == 401;
}

function api(path) {
    return oauthRequest("GET", API + path);
}

function checkAccount(params) {
    var u = bearerGet(API + "/users/@me", params.access_token);
    if (!u.data) return {status: "error", message: _("Could not read your Jawbone UP account")};
    return {status: "success", message: "", payload: {uniqueId: u.data.xid, pref_systemname: "Jawbone " + u.data.first}};
}

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return "600 s";
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    IH.addDevice("DevTrackerSteps", _("Steps"), "steps", g);
    IH.addDevice("DevTrackerDistance", _("Distance"), "distance", g);
    IH.addDevice("DevTrackerCalories", _("Calories"), "calories", g);
    IH.addDevice("DevTrackerWeight", _("Weight"), "weight", g);
    var graphs = ["steps", "distance", "calories"];
    for (var i = 0; i < graphs.length; i++)
        IH.addDeviceGraphDimension(graphs[i], graphs[i], true);
    refreshDevices();
}

function refreshDevices() {
    var goals = api("/users/@me/goals").data || {};
    var moves = api("/users/@me/moves").data;
    if (moves && moves.items.length > 0) {
        var d = moves.items[0].details;
        IH.setSimpleSensorValue("steps", num(d.steps));
        IH.setSimpleSensorValue("distance", num(d.km));
        IH.setSimpleSensorValue("calories", num(d.calories));
        IH.device_setGoalType("steps", "steps");
        if (goals.move_steps != null) IH.device_setGoalValue("steps", num(goals.move_steps));
    }
    var body = api("/users/@me/body_events").data;
    if (body && body.items.length > 0) {
        IH.setSimpleSensorValue("weight", num(body.items[0].weight));
        IH.device_setGoalType("weight", "weight");
        if (goals.body_weight != null) IH.device_setGoalValue("weight", num(goals.body_weight));
    }
}

function getGraphableValues(devId, type, start, end) {
    var res = new java.util.ArrayList();
    var key = {steps: "steps", distance: "km", calories: "calories"}[devId];
    var moves = key ? api("/users/@me/moves?start_time=" + Math.floor(start / 1000) + "&end_time=" + Math.floor(end / 1000)).data : null;
    for (var i = 0; moves && i < moves.items.length; i++)
        res.add(new java.util.AbstractMap.SimpleEntry(java.lang.Long.valueOf(moves.items[i].time_created * 1000), num(moves.items[i].details[key])));
    return res;
}

function deleteConnector() {
    IH.httpDeleteSync(API + "/users/@me/PartnerAppMembership", {"Authorization": "Bearer " + IH.getSetting_Str("access_token")}, 60000);
}

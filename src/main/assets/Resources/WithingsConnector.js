// Withings (Nokia): the scale and activity tracker of a Withings account, through the Withings API (OAuth 1.0a).
var conn_name = "Withings (Nokia)";
var conn_shortname = "WT";
var conn_desc = _("Weight and activity of your Withings account");
var conn_icon = "withingsconnector";
var conn_additionalFiles = ["CloudOAuth"];

var API = "https://wbsapi.withings.net";
var OAUTH = "https://oauth.withings.com/account";
var CLIENT_ID = "" + IH.internalParam("withings_client_id");
var CLIENT_SECRET = "" + IH.internalParam("withings_client_secret");

var conn_configuration = {
    steps: [
        {type: "oauth1", title: _("Sign in to your Withings account"), oauth1: {
            client_id: CLIENT_ID, client_secret: CLIENT_SECRET, authorize_uri: OAUTH + "/authorize",
            gettoken_uri: OAUTH + "/request_token", accesstoken_uri: OAUTH + "/access_token",
            redirect_uri: "" + IH.internalParam("oauth_redirect_uri")}},
        {type: "progress", title: _("Reading your account..."), handler: "checkAccount"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

function num(v) { return java.lang.Double.valueOf(parseFloat(v)); }

// Percent-encoding of RFC 3986, as OAuth 1.0a signs
function enc(s) {
    return encodeURIComponent("" + s).replace(/[!'()*]/g, function (c) { return "%" + c.charCodeAt(0).toString(16).toUpperCase(); });
}

// A GET request signed with OAuth 1.0a (HMAC-SHA1), its parameters in the query
function signedGet(path, params, token, secret, userid) {
    var p = {userid: "" + userid, oauth_consumer_key: CLIENT_ID, oauth_nonce: Math.random().toString(36).substring(2),
        oauth_signature_method: "HMAC-SHA1", oauth_timestamp: "" + Math.floor(new Date().getTime() / 1000),
        oauth_token: "" + token, oauth_version: "1.0"};
    for (var k in params) p[k] = params[k];
    var keys = [];
    for (var key in p) keys.push(key);
    keys.sort();
    var query = [];
    for (var i = 0; i < keys.length; i++) query.push(enc(keys[i]) + "=" + enc(p[keys[i]]));
    query = query.join("&");
    var sig = IH.hmacsha1("GET&" + enc(API + path) + "&" + enc(query), enc(CLIENT_SECRET) + "&" + enc(secret));
    return parseJson(IH.httpGetSync(API + path + "?" + query + "&oauth_signature=" + enc(sig)));
}

function api(path, params) {
    return signedGet(path, params, IH.getSetting_Str("oauth_token"), IH.getSetting_Str("oauth_token_secret"), IH.getSetting_Str("userid"));
}

function checkAccount(params) {
    var r = signedGet("/user", {action: "getbyuserid"}, params.oauth_token, params.oauth_token_secret, params.userid);
    if (r.status != 0) return {status: "error", message: _("Could not read your Withings account")};
    return {status: "success", message: "", payload: {uniqueId: "" + params.userid, pref_systemname: "Withings " + r.body.users[0].firstname}};
}

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return "900 s";
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    IH.addDevice("DevTrackerWeight", _("Weight"), "weight", g);
    IH.addDeviceGraphDimension("weight", "weight", true);
    IH.addDevice("DevTrackerSteps", _("Steps"), "steps", g);
    IH.addDevice("DevTrackerDistance", _("Distance"), "distance", g);
    IH.addDevice("DevTrackerCalories", _("Calories"), "calories", g);
    refreshDevices();
}

function today() {
    var d = new Date();
    return d.getFullYear() + "-" + ("0" + (d.getMonth() + 1)).slice(-2) + "-" + ("0" + d.getDate()).slice(-2);
}

// The weights (type 1) of the body measures, newest first: [[time in ms, kg]...]
function weights(params) {
    var res = [];
    var r = api("/measure", params);
    var groups = r.status == 0 ? r.body.measuregrps : [];
    for (var i = 0; i < groups.length; i++)
        for (var m = 0; m < groups[i].measures.length; m++)
            if (groups[i].measures[m].type == 1)
                res.push([groups[i].date * 1000, groups[i].measures[m].value * Math.pow(10, groups[i].measures[m].unit)]);
    return res;
}

function refreshDevices() {
    var w = weights({action: "getmeas", meastype: "1", category: "1"});
    if (w.length > 0) IH.setSimpleSensorValue("weight", num(w[0][1]));
    var a = api("/v2/measure", {action: "getactivity", date: today()});
    if (a.status == 0) {
        IH.setSimpleSensorValue("steps", num(a.body.steps));
        IH.setSimpleSensorValue("distance", num(a.body.distance / 1000));
        IH.setSimpleSensorValue("calories", num(a.body.calories));
    }
}

function getGraphableValues(devId, type, start, end) {
    var res = new java.util.ArrayList();
    if (devId != "weight") return res;
    var w = weights({action: "getmeas", meastype: "1", category: "1", startdate: "" + Math.floor(start / 1000), enddate: "" + Math.floor(end / 1000)});
    for (var i = w.length - 1; i >= 0; i--)
        res.add(new java.util.AbstractMap.SimpleEntry(java.lang.Long.valueOf(w[i][0]), num(w[i][1])));
    return res;
}

function deleteConnector() {
}

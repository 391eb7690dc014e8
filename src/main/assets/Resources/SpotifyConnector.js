// Spotify: the Spotify Connect players of a Spotify account and its playlists, through the Spotify Web API (OAuth 2).
var conn_name = "Spotify";
var conn_shortname = "SP";
var conn_desc = _("The players and playlists of your Spotify account");
var conn_icon = "spotifyconnector";
var conn_additionalFiles = ["CloudOAuth"];

var API = "https://api.spotify.com/v1";
var TOKEN_URI = "https://accounts.spotify.com/api/token";
var CLIENT_ID = "" + IH.internalParam("spotify_client_id");
var CLIENT_SECRET = "" + IH.internalParam("spotify_client_secret");
var TOKEN_BASIC = true;
var ACTIONS = {Play: ["PUT", "/play"], Pause: ["PUT", "/pause"], Stop: ["PUT", "/pause"], Next: ["POST", "/next"], Previous: ["POST", "/previous"]};

var conn_configuration = {
    steps: [
        {type: "oauth2", title: _("Sign in to your Spotify account"), oauth2: {
            client_id: CLIENT_ID, client_secret: CLIENT_SECRET,
            authorize_uri: "https://accounts.spotify.com/authorize", token_uri: TOKEN_URI,
            redirect_uri: "" + IH.internalParam("oauth_redirect_uri"),
            scope: "user-read-playback-state user-modify-playback-state playlist-read-private"}},
        {type: "progress", title: _("Reading your account..."), handler: "checkAccount"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

function tokenEnded(r) {
    return r.error != null && r.error.status == 401;
}

function api(method, path, body) {
    return oauthRequest(method, API + path, body);
}

function checkAccount(params) {
    var me = bearerGet(API + "/me", params.access_token);
    if (!me.id) return {status: "error", message: _("Could not read your Spotify account")};
    return {status: "success", message: "", payload: {uniqueId: me.id, pref_systemname: "Spotify " + me.display_name}};
}

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return "10 s";
}

function getDevices(force) {
    var g = IH.getDefaultGroupId();
    var devices = api("GET", "/me/player/devices").devices || [];
    for (var i = 0; i < devices.length; i++) {
        IH.addDevice("DevPlayer", devices[i].name, devices[i].id, g);
        IH.setDeviceParam(devices[i].id, "volumecontrollable", "true");
        IH.setDeviceParam(devices[i].id, "settimeable", "true");
    }
    IH.addDevice("DevPlaylist", _("Playlists"), "playlists", g);
    var lists = api("GET", "/me/playlists?limit=50").items || [];
    var values = {};
    for (var p = 0; p < lists.length; p++)
        values[lists[p].uri] = {id: lists[p].uri, name: lists[p].name};
    IH.setMultiSwitchAvailableValues("playlists", values);
    refreshDevices();
}

function refreshDevices() {
    var devices = api("GET", "/me/player/devices").devices || [];
    var state = api("GET", "/me/player");
    for (var i = 0; i < devices.length; i++) {
        var d = devices[i];
        IH.setPlayerVolumeValue(d.id, java.lang.Integer.valueOf(d.volume_percent == null ? 0 : d.volume_percent));
        var playing = d.is_active && state.is_playing == true;
        IH.setStatusPlayer(d.id, playing);
        if (d.is_active && state.item) {
            var item = state.item;
            IH.setinfosPlayer(d.id, {title: item.name, artist: item.artists.length > 0 ? item.artists[0].name : "",
                thumbnail: item.album.images.length > 0 ? item.album.images[0].url : ""});
            IH.setPlayerProgressValue(d.id, java.lang.Integer.valueOf(Math.round(state.progress_ms / 1000)),
                java.lang.Integer.valueOf(Math.round(item.duration_ms / 1000)));
            if (state.context) IH.setMultiSwitchValue("playlists", state.context.uri);
        }
    }
}

function setPlayerAction(devId, action) {
    var a = ACTIONS["" + action];
    if (!a) return false;
    var r = api(a[0], "/me/player" + a[1] + "?device_id=" + devId);
    return !r.error;
}

function setPlayerVolumeSliderValue(devId, percent) {
    return !api("PUT", "/me/player/volume?volume_percent=" + percent + "&device_id=" + devId).error;
}

function setPlayerProgressSliderValue(devId, percent) {
    var state = api("GET", "/me/player");
    if (!state.item) return false;
    return !api("PUT", "/me/player/seek?position_ms=" + Math.round(state.item.duration_ms * percent / 100) + "&device_id=" + devId).error;
}

// A playlist plays on the active player
function setMultiSwitchStatus(devId, valueId) {
    var r = api("PUT", "/me/player/play", {context_uri: "" + valueId});
    if (r.error) return false;
    IH.setMultiSwitchValue(devId, "" + valueId);
    return true;
}

function deleteConnector() {
}

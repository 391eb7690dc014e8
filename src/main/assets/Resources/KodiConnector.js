// Kodi (XBMC) media centre on the home network, through its JSON-RPC API (HTTP POST /jsonrpc,
// port 8080, optional Basic auth): Player.GetActivePlayers / GetItem / GetProperties /
// PlayPause / Stop / GoTo / Open, Application.GetProperties / SetVolume / SetMute,
// Playlist.GetItems. Devices: the player and its music playlist.
var conn_name = 'Kodi / XBMC';
var conn_shortname = 'KD';
var conn_desc = _('Kodi / XBMC media center');
var conn_icon = 'kodiconnector';
var conn_port = 8080;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'Kodi', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.80:8080'},
    {type: 'text', id: 'login', name: _('Login'), placeholder: 'kodi', optional: true},
    {type: 'password', id: 'password', name: _('Password'), placeholder: _('Optional'), optional: true}
], description: _('Allow remote control via HTTP in Kodi\'s settings (Services > Control)')}]};

var MUSIC = 0;

function rpc(method, params, s) {
    s = s || {ip: setting('ip'), login: setting('login'), password: setting('password')};
    var auth = s.login ? encodeURIComponent(s.login) + ':' + encodeURIComponent(s.password) + '@' : '';
    var res = postJson('http://' + auth + address(s) + '/jsonrpc', {jsonrpc: '2.0', id: 1, method: method, params: params || {}});
    return res == null ? null : res.result;
}

function checkSystem(s) {
    return rpc('JSONRPC.Ping', null, s) == 'pong' ? {name: 'Kodi'} : null;
}

function getRefreshRate() {
    return '5 s';
}

function getDevices(force) {
    var g = addGroup();
    IH.addDevice('DevPlayer', setting('pref_systemname'), 'player', g);
    IH.addDevice('DevPlaylist', _('Playlist'), 'playlist', g);
    refreshDevices();
}

function player() {
    var players = rpc('Player.GetActivePlayers');
    return players && players.length > 0 ? players[0].playerid : null;
}

function seconds(t) {
    return t.hours * 3600 + t.minutes * 60 + t.seconds;
}

function refreshDevices() {
    var app = rpc('Application.GetProperties', {properties: ['volume', 'muted']});
    var items = rpc('Playlist.GetItems', {playlistid: MUSIC});
    if (app == null || items == null)
        return IH.ih_log(NO_ANSWER);
    IH.setPlayerVolumeValue('player', parseInt(app.volume));
    IH.setPlayerMutedValue('player', String(app.muted));
    var values = {};
    (items.items || []).forEach(function (it, i) { values['v' + i] = {id: String(i), name: String(it.label)}; });
    IH.setMultiSwitchAvailableValues('playlist', values);
    var id = player();
    if (id == null) {
        IH.setStatusPlayer('player', false);
        return IH.setMultiSwitchValue('playlist', '');
    }
    var props = rpc('Player.GetProperties', {playerid: id, properties: ['speed', 'position', 'time', 'totaltime']});
    var got = rpc('Player.GetItem', {playerid: id, properties: ['title', 'artist', 'thumbnail']});
    if (props == null || got == null)
        return IH.ih_log(NO_ANSWER);
    var item = got.item;
    IH.setStatusPlayer('player', props.speed != 0);
    IH.setMultiSwitchValue('playlist', String(props.position));
    IH.setPlayerProgressValue('player', java.lang.Integer.valueOf(seconds(props.time)), java.lang.Integer.valueOf(seconds(props.totaltime)));
    IH.setinfosPlayer('player', {title: String(item.title || item.label), artist: String((item.artist || []).join(', ')),
        thumbnail: item.thumbnail ? String(item.thumbnail) : null});
}

function done(res) {
    refreshDevices();
    return res != null;
}

function setPlayerAction(devId, action) {
    var id = player();
    if (action == 'Mute')
        return done(rpc('Application.SetMute', {mute: 'toggle'}));
    if (id == null)
        return action == 'Play' && done(rpc('Player.Open', {item: {playlistid: MUSIC, position: 0}}));
    if (action == 'Play' || action == 'Pause')
        return done(rpc('Player.PlayPause', {playerid: id, play: action == 'Play'}));
    if (action == 'Stop')
        return done(rpc('Player.Stop', {playerid: id}));
    return (action == 'Next' || action == 'Previous') && done(rpc('Player.GoTo', {playerid: id, to: action.toLowerCase()}));
}

function setPlayerVolumeSliderValue(devId, value) {
    return done(rpc('Application.SetVolume', {volume: Math.round(value)}));
}

function setMultiSwitchStatus(devId, position) {
    return done(rpc('Player.Open', {item: {playlistid: MUSIC, position: parseInt(position)}}));
}

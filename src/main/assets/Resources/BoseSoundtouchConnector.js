// Bose SoundTouch: a speaker on the home network, through its Web API (HTTP on port 8090, XML):
// /info, /now_playing, /volume, /presets, /key. Devices: the speaker's player and its presets.
var conn_name = 'Bose Soundtouch';
var conn_shortname = 'BS';
var conn_desc = _('Bose SoundTouch speaker');
var conn_icon = 'bosesoundtouchconnector';
var conn_port = 8090;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: _('Bose SoundTouch'), fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.20'}
], description: _('The address of the speaker on your network')}]};

var KEYS = {Play: 'PLAY', Pause: 'PAUSE', Stop: 'STOP', Next: 'NEXT_TRACK', Previous: 'PREV_TRACK', Mute: 'MUTE'};

function url(path) {
    return 'http://' + address() + '/' + path;
}

function checkSystem(s) {
    var info = getXml('http://' + address(s) + '/info');
    return info && info.info ? {name: info.info.name} : null;
}

function getDevices(force) {
    var g = addGroup();
    IH.addDevice('DevPlayer', setting('pref_systemname'), 'player', g);
    IH.addDevice('DevPlaylist', _('Presets'), 'presets', g);
    refreshDevices();
}

function refreshDevices() {
    var now = getXml(url('now_playing'));
    var vol = getXml(url('volume'));
    var presets = getXml(url('presets'));
    if (now == null || vol == null || presets == null)
        return IH.ih_log(NO_ANSWER);
    now = now.nowPlaying;
    IH.setStatusPlayer('player', now.playStatus == 'PLAY_STATE');
    IH.setinfosPlayer('player', {title: String(now.track || now.stationName || now.source), artist: String(now.artist || ''),
        thumbnail: now.art && now.art.content ? String(now.art.content) : null});
    IH.setPlayerVolumeValue('player', parseInt(vol.volume.actualvolume));
    IH.setPlayerMutedValue('player', String(vol.volume.muteenabled));
    var values = {};
    var cur = '';
    list(presets.presets.preset).forEach(function (pr) {
        values['v' + pr.id] = {id: pr.id, name: String(pr.ContentItem.itemName)};
        if (now.ContentItem && now.ContentItem.location == pr.ContentItem.location)
            cur = pr.id;
    });
    IH.setMultiSwitchAvailableValues('presets', values);
    IH.setMultiSwitchValue('presets', cur);
}

function key(name) {
    var ok = true;
    ['press', 'release'].forEach(function (state) {
        ok = ok && IH.httpPostHeadRawSync(url('key'), '<key state="' + state + '" sender="Gabbo">' + name + '</key>',
            {'Content-Type': 'text/xml'}) != null;
    });
    refreshDevices();
    return ok;
}

function setPlayerAction(devId, action) {
    return KEYS[action] != null && key(KEYS[action]);
}

function setPlayerVolumeSliderValue(devId, value) {
    var ok = IH.httpPostHeadRawSync(url('volume'), '<volume>' + value + '</volume>', {'Content-Type': 'text/xml'}) != null;
    refreshDevices();
    return ok;
}

function setMultiSwitchStatus(devId, presetId) {
    return key('PRESET_' + presetId);
}

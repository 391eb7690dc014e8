// Yamaha MusicCast audio device on the home network, through its Extended Control API (HTTP,
// JSON, /YamahaExtendedControl/v1/): system/getDeviceInfo, main/getStatus, main/setPower,
// main/setVolume, main/setMute, netusb/getPlayInfo, netusb/setPlayback, netusb/getPresetInfo,
// netusb/recallPreset. Devices: the player, its power and its presets.
var conn_name = 'Yamaha MusicCast';
var conn_shortname = 'YMC';
var conn_desc = _('Yamaha MusicCast audio devices');
var conn_icon = 'yamahamusiccastconnector';
var conn_port = 80;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'MusicCast', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.150'}
], description: _('The address of the MusicCast device on your network')}]};

var PLAYBACK = {Play: 'play', Pause: 'pause', Stop: 'stop', Next: 'next', Previous: 'previous'};

function api(path, s) {
    var res = getJson('http://' + address(s) + '/YamahaExtendedControl/v1/' + path);
    return res && res.response_code == 0 ? res : null;
}

function checkSystem(s) {
    var info = api('system/getDeviceInfo', s);
    return info ? {name: String(info.model_name)} : null;
}

function getDevices(force) {
    var g = addGroup();
    IH.addDevice('DevPlayer', setting('pref_systemname'), 'player', g);
    IH.addDevice('DevSwitch', _('Power'), 'power', g);
    IH.addDevice('DevPlaylist', _('Presets'), 'presets', g);
    refreshDevices();
}

function refreshDevices() {
    var st = api('main/getStatus');
    var play = api('netusb/getPlayInfo');
    var presets = api('netusb/getPresetInfo');
    if (st == null || play == null || presets == null)
        return IH.ih_log(NO_ANSWER);
    IH.setSwitchStatus('power', st.power == 'on');
    IH.setStatusPlayer('player', st.power == 'on' && play.playback == 'play');
    IH.setPlayerVolumeValue('player', Math.round(st.volume * 100 / st.max_volume));
    IH.setPlayerMutedValue('player', String(st.mute));
    IH.setinfosPlayer('player', {title: String(play.track), artist: String(play.artist),
        thumbnail: play.albumart_url ? 'http://' + address() + play.albumart_url : null});
    var values = {}, cur = '';
    presets.preset_info.forEach(function (pr, i) {
        if (pr.input != 'unknown')
            values['v' + (i + 1)] = {id: String(i + 1), name: String(pr.text)};
        if (pr.input == play.input && pr.text == play.artist)
            cur = String(i + 1);
    });
    IH.setMultiSwitchAvailableValues('presets', values);
    IH.setMultiSwitchValue('presets', cur);
}

function done(res) {
    refreshDevices();
    return res != null;
}

function setPlayerAction(devId, action) {
    if (action == 'Mute') {
        var st = api('main/getStatus');
        return st != null && done(api('main/setMute?enable=' + !st.mute));
    }
    return PLAYBACK[action] != null && done(api('netusb/setPlayback?playback=' + PLAYBACK[action]));
}

function setPlayerVolumeSliderValue(devId, value) {
    var st = api('main/getStatus');
    return st != null && done(api('main/setVolume?volume=' + Math.round(value * st.max_volume / 100)));
}

function setSwitchStatusFromUI(devId, on) {
    return done(api('main/setPower?power=' + (on ? 'on' : 'standby')));
}

function setMultiSwitchStatus(devId, num) {
    return done(api('netusb/recallPreset?zone=main&num=' + num));
}

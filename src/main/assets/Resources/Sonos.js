// Shared part of the Sonos scripts (loaded through their conn_additionalFiles after
// LocalSystem): a speaker's UPnP services on port 1400, called by SOAP posts to
// /MediaRenderer/AVTransport/Control (GetTransportInfo, GetPositionInfo, Play, Pause, Stop,
// Next, Previous, GetMediaInfo, SetAVTransportURI), /MediaRenderer/RenderingControl/Control
// (GetVolume, SetVolume, GetMute, SetMute) and /MediaServer/ContentDirectory/Control (Browse of
// the favourites, FV:2). A Sonos script gives speakers(settings): its speakers as
// [{id, name, base}] (base: "http://host:port"), or null when they do not answer; another
// UPnP renderer's script gives each speaker its control paths from its description too
// (paths: {AVTransport, RenderingControl[, ContentDirectory]}).
// Devices: per speaker, its player and its favourites (a playlist) where it has them.

// control path, service, whether its actions take an InstanceID
var AVT = ['/MediaRenderer/AVTransport/Control', 'AVTransport', true];
var RC = ['/MediaRenderer/RenderingControl/Control', 'RenderingControl', true];
var CD = ['/MediaServer/ContentDirectory/Control', 'ContentDirectory', false];
var ACTIONS = {Play: {Speed: 1}, Pause: {}, Stop: {}, Next: {}, Previous: {}};

// The member of an XML object by its name without namespace prefix ("s:Body" for "Body")
function child(obj, name) {
    for (var k in obj)
        if (k == name || k.slice(-name.length - 1) == ':' + name)
            return obj[k];
    return null;
}

function soap(base, service, action, args) {
    var type = 'urn:schemas-upnp-org:service:' + service[1] + ':1';
    var body = service[2] ? '<InstanceID>0</InstanceID>' : '';
    for (var k in args || {})
        body += '<' + k + '>' + String(args[k]).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;') + '</' + k + '>';
    var txt = IH.httpPostHeadRawSync(base + service[0], '<?xml version="1.0" encoding="utf-8"?><s:Envelope'
        + ' xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">'
        + '<s:Body><u:' + action + ' xmlns:u="' + type + '">' + body + '</u:' + action + '></s:Body></s:Envelope>',
        {'Content-Type': 'text/xml; charset="utf-8"', SOAPACTION: '"' + type + '#' + action + '"'});
    var res = txt == null ? null : parse(IH.xml2json(String(txt)));
    return res == null ? null : child(child(child(res, 'Envelope'), 'Body'), action + 'Response');
}

// A speaker's service: Sonos's, or the one its description gives (null if it has none)
function service(sp, s) {
    return !sp.paths ? s : sp.paths[s[1]] ? [sp.paths[s[1]], s[1], s[2]] : null;
}

// The speaker of a device, from its parameters
function speaker(devId) {
    return {base: IH.getDeviceParam(devId, 'base'), paths: parse(IH.getDeviceParam(devId, 'paths'))};
}

// Seconds of a UPnP time "H:MM:SS" (0 for "NOT_IMPLEMENTED")
function seconds(t) {
    var p = String(t).split(':');
    return p.length == 3 ? (parseInt(p[0], 10) * 60 + parseInt(p[1], 10)) * 60 + parseInt(p[2], 10) : 0;
}

function getDevices(force) {
    var list = speakers();
    if (list == null)
        return IH.ih_log(NO_ANSWER);
    var g = addGroup();
    list.forEach(function (sp) {
        IH.addDevice('DevPlayer', sp.name, sp.id, g);
        if (service(sp, CD))
            IH.addDevice('DevPlaylist', tr('%{name} favourites', {name: sp.name}), sp.id + 'fav', g);
        [sp.id, sp.id + 'fav'].forEach(function (id) {
            IH.setDeviceParam(id, 'base', sp.base);
            IH.setDeviceParam(id, 'paths', JSON.stringify(sp.paths || null));
        });
    });
    refreshDevices();
}

function refreshDevices() {
    (speakers() || []).forEach(function (sp) {
        var transport = soap(sp.base, service(sp, AVT), 'GetTransportInfo');
        var position = soap(sp.base, service(sp, AVT), 'GetPositionInfo');
        var volume = soap(sp.base, service(sp, RC), 'GetVolume', {Channel: 'Master'});
        var mute = soap(sp.base, service(sp, RC), 'GetMute', {Channel: 'Master'});
        if (transport == null || position == null || volume == null || mute == null)
            return IH.ih_log(NO_ANSWER);
        IH.setStatusPlayer(sp.id, transport.CurrentTransportState == 'PLAYING');
        IH.setPlayerVolumeValue(sp.id, parseInt(volume.CurrentVolume));
        IH.setPlayerMutedValue(sp.id, String(mute.CurrentMute == '1'));
        IH.setPlayerProgressValue(sp.id, java.lang.Integer.valueOf(seconds(position.RelTime)), java.lang.Integer.valueOf(seconds(position.TrackDuration)));
        var meta = position.TrackMetaData && position.TrackMetaData != 'NOT_IMPLEMENTED' ? parse(IH.xml2json(position.TrackMetaData)) : null;
        var item = meta ? child(child(meta, 'DIDL-Lite'), 'item') : null;
        var media = soap(sp.base, service(sp, AVT), 'GetMediaInfo');
        var values = {}, cur = '';
        favourites(sp).forEach(function (f, i) {
            values['v' + i] = {id: String(i), name: String(child(f, 'title'))};
            if (media && media.CurrentURI == uri(f))
                cur = String(i);
        });
        if (service(sp, CD)) {
            IH.setMultiSwitchAvailableValues(sp.id + 'fav', values);
            IH.setMultiSwitchValue(sp.id + 'fav', cur);
        }
        if (item)
            IH.setinfosPlayer(sp.id, {title: String(child(item, 'title') || ''), artist: String(child(item, 'creator') || ''),
                thumbnail: child(item, 'albumArtURI') ? sp.base + child(item, 'albumArtURI') : null});
    });
}

function favourites(sp) {
    var res = service(sp, CD) && soap(sp.base, service(sp, CD), 'Browse', {ObjectID: 'FV:2', BrowseFlag: 'BrowseDirectChildren', Filter: '*', StartingIndex: 0,
        RequestedCount: 100, SortCriteria: ''});
    var didl = res == null ? null : parse(IH.xml2json(String(res.Result)));
    return didl == null ? [] : list(child(child(didl, 'DIDL-Lite'), 'item'));
}

// A favourite's URI (its "res", an element that may have attributes)
function uri(f) {
    var res = child(f, 'res');
    return res != null && typeof res == 'object' ? res.content : res;
}

function done(res) {
    refreshDevices();
    return res != null;
}

function setPlayerAction(devId, action) {
    var sp = speaker(devId);
    if (action == 'Mute') {
        var mute = soap(sp.base, service(sp, RC), 'GetMute', {Channel: 'Master'});
        return mute != null && done(soap(sp.base, service(sp, RC), 'SetMute', {Channel: 'Master', DesiredMute: mute.CurrentMute == '1' ? 0 : 1}));
    }
    return ACTIONS[action] != null && done(soap(sp.base, service(sp, AVT), action, ACTIONS[action]));
}

function setPlayerVolumeSliderValue(devId, value) {
    var sp = speaker(devId);
    return done(soap(sp.base, service(sp, RC), 'SetVolume', {Channel: 'Master', DesiredVolume: Math.round(value)}));
}

function setMultiSwitchStatus(devId, index) {
    var sp = speaker(devId);
    var f = favourites(sp)[parseInt(index)];
    return f != null && soap(sp.base, service(sp, AVT), 'SetAVTransportURI', {CurrentURI: uri(f),
        CurrentURIMetaData: child(f, 'resMD') || ''}) != null && done(soap(sp.base, service(sp, AVT), 'Play', {Speed: 1}));
}

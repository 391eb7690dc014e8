// LIFX bulbs, through the LIFX HTTP API (https://api.lifx.com/v1, Bearer token made on
// cloud.lifx.com): GET lights/all, PUT lights/id:ID/state, GET scenes, PUT
// scenes/scene_id:UUID/activate. (Their LAN protocol is binary, which the host's UDP functions,
// text only, cannot carry.) Devices: colour lights, dimmable lights and scenes.
var conn_name = 'LIFX';
var conn_shortname = 'LI';
var conn_desc = _('LIFX smart bulbs');
var conn_icon = 'lifxconnector';
var conn_port = 0;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'LIFX', fields: [
    {type: 'password', id: 'token', name: _('Access token'), placeholder: _('Made on cloud.lifx.com > Settings')}
], description: _('Make a personal access token on cloud.lifx.com and type it here')}]};

var API = 'https://api.lifx.com/v1/';

function auth(s) {
    return {Authorization: 'Bearer ' + (s ? s.token : setting('token'))};
}

function checkSystem(s) {
    var txt = IH.httpGetSync(API + 'lights/all', auth(s));
    if (txt == null)
        return null;
    return Array.isArray(parse(txt)) ? {name: 'LIFX'} : _('The access token is wrong.');
}

function getDevices(force) {
    var lights = getJson(API + 'lights/all', auth());
    var scenes = getJson(API + 'scenes', auth());
    if (lights == null || scenes == null)
        return IH.ih_log(NO_ANSWER);
    var g = addGroup();
    lights.forEach(function (l) {
        IH.addDevice(l.product.capabilities.has_color ? 'DevRGBLightDim' : 'DevDimmer', String(l.label), 'l' + l.id, g);
    });
    scenes.forEach(function (sc) { IH.addDevice('DevScene', String(sc.name), 's' + sc.uuid, g); });
    show(lights);
}

function refreshDevices() {
    var lights = getJson(API + 'lights/all', auth());
    if (lights == null)
        return IH.ih_log(NO_ANSWER);
    show(lights);
}

function show(lights) {
    lights.forEach(function (l) {
        IH.setSwitchStatus('l' + l.id, l.power == 'on');
        IH.setDimmerLevel('l' + l.id, Math.round(l.brightness * 100));
        if (l.product.capabilities.has_color)
            IH.device_setRGBColor('l' + l.id, toRgb(l.color.hue, l.color.saturation, 1));
    });
}

function setState(devId, state) {
    var h = auth();
    h['Content-Type'] = 'application/json';
    var res = parse(IH.httpPutHeadSync(API + 'lights/id:' + devId.substring(1) + '/state', JSON.stringify(state), h));
    refreshDevices();
    return res != null && res.results != null;
}

function setSwitchStatusFromUI(devId, on) {
    return setState(devId, {power: on ? 'on' : 'off'});
}

function setDimmerValue(devId, value) {
    return setState(devId, value == 0 ? {power: 'off'} : {power: 'on', brightness: value / 100});
}

function setRGBColor(devId, argb) {
    var hsv = toHsv(argb);
    return setState(devId, {power: 'on', color: 'hue:' + Math.round(hsv.h) + ' saturation:' + hsv.s.toFixed(2)});
}

function launchScene(devId) {
    var h = auth();
    h['Content-Type'] = 'application/json';
    var res = parse(IH.httpPutHeadSync(API + 'scenes/scene_id:' + devId.substring(1) + '/activate', '{}', h));
    refreshDevices();
    return res != null && res.results != null;
}

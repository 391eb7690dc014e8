// Philips Hue bridge on the home network, through its REST API (HTTP, JSON): POST /api pairs
// (after the bridge's link button is pressed) and gives a user name; /api/USER/lights reads the
// lights, /api/USER/lights/N/state sets one; /api/USER/scenes and /api/USER/groups/0/action
// recall a scene. Devices: colour lights, dimmable lights, plugs and scenes.
var conn_name = 'Philips HUE (V2)';
var conn_shortname = 'HUV2';
var conn_desc = _('Philips Hue lights through the Hue bridge');
var conn_icon = 'system_hue';
var conn_port = 80;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'Philips Hue', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.60'}
], description: _('The address of the Hue bridge on your network. Press the link button of the bridge, then tap Next.')}]};

function api(path) {
    return 'http://' + address() + '/api/' + setting('username') + '/' + path;
}

function checkSystem(s) {
    var res = postJson('http://' + address(s) + '/api', {devicetype: 'galnono#android'});
    if (res == null || !res[0])
        return null;
    if (res[0].success)
        return {name: 'Philips Hue', username: res[0].success.username};
    return res[0].error.type == 101 ? _('Press the link button of the bridge, then try again.') : String(res[0].error.description);
}

function getRefreshRate() {
    return '5 s';
}

function kind(light) {
    return light.state.hue != null ? 'DevRGBLightDim' : light.state.bri != null ? 'DevDimmer' : 'DevSwitch';
}

function getDevices(force) {
    var lights = getJson(api('lights'));
    var scenes = getJson(api('scenes'));
    if (lights == null || scenes == null)
        return IH.ih_log(NO_ANSWER);
    var g = addGroup();
    for (var id in lights)
        IH.addDevice(kind(lights[id]), String(lights[id].name), 'l' + id, g);
    for (id in scenes)
        IH.addDevice('DevScene', String(scenes[id].name), 's' + id, g);
    show(lights);
}

function refreshDevices() {
    var lights = getJson(api('lights'));
    if (lights == null)
        return IH.ih_log(NO_ANSWER);
    show(lights);
}

function show(lights) {
    for (var id in lights) {
        var st = lights[id].state;
        IH.setSwitchStatus('l' + id, st.on);
        if (st.bri != null)
            IH.setDimmerLevel('l' + id, Math.round(st.bri * 100 / 254));
        if (st.hue != null)
            IH.device_setRGBColor('l' + id, toRgb(st.hue * 360 / 65535, st.sat / 254, 1));
    }
}

function setState(devId, state) {
    var res = putJson(api('lights/' + devId.substring(1) + '/state'), state);
    refreshDevices();
    return res != null && res[0] && res[0].success != null;
}

function setSwitchStatusFromUI(devId, on) {
    return setState(devId, {on: on});
}

function setDimmerValue(devId, value) {
    return setState(devId, value == 0 ? {on: false} : {on: true, bri: Math.round(value * 254 / 100)});
}

function setRGBColor(devId, argb) {
    var hsv = toHsv(argb);
    return setState(devId, {on: true, hue: Math.round(hsv.h * 65535 / 360), sat: Math.round(hsv.s * 254)});
}

function launchScene(devId) {
    var res = putJson(api('groups/0/action'), {scene: devId.substring(1)});
    refreshDevices();
    return res != null && res[0] && res[0].success != null;
}

// WiZ lights on the home network, through their local UDP API (JSON datagrams on port 38899):
// getPilot (state, dimming, r/g/b) and setPilot. Devices: one colour light per address.
var conn_name = 'WiZ';
var conn_shortname = 'WIZ';
var conn_desc = _('WiZ smart lights');
var conn_icon = 'wizconnector';
var conn_port = 38899;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'WiZ', fields: [
    {type: 'text', id: 'ip', name: _('Addresses'), placeholder: '192.168.1.130, 192.168.1.131'}
], description: _('The addresses of your WiZ lights on your network, separated by commas')}]};

function lights(s) {
    return (s ? s.ip : setting('ip')).split(',').map(function (ip) { return address({ip: ip.trim()}); });
}

function udp(light, method, params) {
    var hp = light.split(':');
    var res = parse(IH.sendUDPMessage(hp[0], parseInt(hp[1]), JSON.stringify({method: method, params: params || {}}), 2000));
    return res && res.result ? res.result : null;
}

function checkSystem(s) {
    var all = lights(s);
    for (var i = 0; i < all.length; i++)
        if (udp(all[i], 'getPilot') == null)
            return null;
    return {name: 'WiZ'};
}

function getDevices(force) {
    var g = addGroup();
    lights().forEach(function (l, i) { IH.addDevice('DevRGBLightDim', tr('Light %{n}', {n: i + 1}), 'w' + i, g); });
    refreshDevices();
}

function refreshDevices() {
    lights().forEach(function (l, i) {
        var st = udp(l, 'getPilot');
        if (st == null)
            return IH.ih_log(NO_ANSWER);
        IH.setSwitchStatus('w' + i, st.state);
        IH.setDimmerLevel('w' + i, parseInt(st.dimming));
        if (st.r != null)
            IH.device_setRGBColor('w' + i, ((1 << 24) + (st.r << 16) + (st.g << 8) + st.b).toString(16).slice(1));
    });
}

function setPilot(devId, params) {
    var res = udp(lights()[parseInt(devId.substring(1))], 'setPilot', params);
    refreshDevices();
    return res != null && res.success == true;
}

function setSwitchStatusFromUI(devId, on) {
    return setPilot(devId, {state: on});
}

function setDimmerValue(devId, value) {
    return setPilot(devId, value == 0 ? {state: false} : {state: true, dimming: Math.max(10, value)});
}

function setRGBColor(devId, argb) {
    var n = parseInt(String(argb).slice(-6), 16);
    return setPilot(devId, {state: true, r: n >> 16 & 255, g: n >> 8 & 255, b: n & 255});
}

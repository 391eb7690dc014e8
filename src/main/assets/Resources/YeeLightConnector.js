// Yeelight lights on the home network, through their LAN control protocol (JSON lines over TCP,
// port 55443; "LAN control" is switched on in the Yeelight app): get_prop, set_power,
// set_bright, set_rgb. Devices: one colour light per address.
var conn_name = 'YeeLight';
var conn_shortname = 'YL';
var conn_desc = _('Yeelight smart lights');
var conn_icon = 'yeelightconnector';
var conn_port = 55443;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'Yeelight', fields: [
    {type: 'text', id: 'ip', name: _('Addresses'), placeholder: '192.168.1.160, 192.168.1.161'}
], description: _('The addresses of your Yeelight lights on your network, separated by commas (switch LAN control on in the Yeelight app)')}]};

function lights(s) {
    return (s ? s.ip : setting('ip')).split(',').map(function (ip) { return address({ip: ip.trim()}); });
}

function tcp(light, method, params) {
    var hp = light.split(':');
    var res = parse(IH.sendOverTCP(hp[0], parseInt(hp[1]), JSON.stringify({id: 1, method: method, params: params}), 2000));
    return res && res.result ? res.result : null;
}

function state(light) {
    return tcp(light, 'get_prop', ['power', 'bright', 'rgb', 'name']);
}

function checkSystem(s) {
    var all = lights(s);
    for (var i = 0; i < all.length; i++)
        if (state(all[i]) == null)
            return null;
    return {name: 'Yeelight'};
}

function getDevices(force) {
    var g = addGroup();
    lights().forEach(function (l, i) {
        var st = state(l);
        IH.addDevice('DevRGBLightDim', st && st[3] ? String(st[3]) : tr('Light %{n}', {n: i + 1}), 'y' + i, g);
    });
    refreshDevices();
}

function refreshDevices() {
    lights().forEach(function (l, i) {
        var st = state(l);
        if (st == null)
            return IH.ih_log(NO_ANSWER);
        IH.setSwitchStatus('y' + i, st[0] == 'on');
        IH.setDimmerLevel('y' + i, parseInt(st[1]));
        IH.device_setRGBColor('y' + i, ((1 << 24) + parseInt(st[2])).toString(16).slice(1));
    });
}

function send(devId, method, params) {
    var res = tcp(lights()[parseInt(devId.substring(1))], method, params);
    refreshDevices();
    return res != null && res[0] == 'ok';
}

function setSwitchStatusFromUI(devId, on) {
    return send(devId, 'set_power', [on ? 'on' : 'off', 'smooth', 300]);
}

function setDimmerValue(devId, value) {
    if (value == 0)
        return setSwitchStatusFromUI(devId, false);
    return send(devId, 'set_power', ['on', 'smooth', 300]) && send(devId, 'set_bright', [value, 'smooth', 300]);
}

function setRGBColor(devId, argb) {
    return send(devId, 'set_rgb', [parseInt(String(argb).slice(-6), 16), 'smooth', 300]);
}

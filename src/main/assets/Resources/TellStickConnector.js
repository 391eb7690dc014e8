// TellStick ZNet on the home network, through its local REST API (HTTP, JSON): PUT /api/token
// asks for a request token and gives the page where the user allows access, GET /api/token
// then gives the access token (Bearer); /api/devices/list, /api/device/turnOn, turnOff and dim
// (level 0-255), /api/sensors/list?includeValues=1. Devices: switches, dimmers, temperature sensors.
var conn_name = 'TellStick';
var conn_shortname = 'TS';
var conn_desc = _('TellStick radio controllers');
var conn_icon = 'tellstickconnector';
var conn_port = 80;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [
    {type: 'standard', title: 'TellStick', fields: [
        {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.180'}
    ], description: _('The address of the TellStick on your network')},
    {type: 'progress', title: _('Asking for access...'), handler: 'requestToken'},
    {type: 'standard', title: _('Allow access'), fields: [{type: 'infoMessage'}]}
]};

var TURNON = 1, TURNOFF = 2, DIM = 16;

// Wizard step: asks for a request token; the next page tells where to allow it
function requestToken(params) {
    var ip = params.ip == null ? '' : String(params.ip).trim();
    if (ip == '')
        return {status: 'error', message: tr('Please fill in: %{name}', {name: _('Address')})};
    var res = parse(IH.httpPutHeadSync('http://' + address({ip: ip}) + '/api/token', 'app=GalnoNo',
        {'Content-Type': 'application/x-www-form-urlencoded'}));
    if (res == null || res.token == null)
        return {status: 'error', message: NO_ANSWER};
    return {status: 'success', message: tr('Open %{url} in a browser, allow access with your Telldus account, then tap Next.',
        {url: String(res.authUrl)}), payload: {request_token: String(res.token)}};
}

function checkSystem(s, params) {
    var res = getJson('http://' + address(s) + '/api/token?token=' + params.request_token);
    if (res == null)
        return null;
    return res.token ? {name: 'TellStick', token: res.token} : _('Access is not allowed yet: open the page, allow it, then tap Next.');
}

function api(path) {
    return getJson('http://' + address() + '/api/' + path, {Authorization: 'Bearer ' + setting('token')});
}

function getDevices(force) {
    var devs = api('devices/list?supportedMethods=' + (TURNON | TURNOFF | DIM));
    var sensors = api('sensors/list?includeValues=1');
    if (devs == null || sensors == null)
        return IH.ih_log(NO_ANSWER);
    var g = addGroup();
    devs.device.forEach(function (d) { IH.addDevice(d.methods & DIM ? 'DevDimmer' : 'DevSwitch', String(d.name), 'd' + d.id, g); });
    sensors.sensor.forEach(function (sn) { IH.addDevice('DevTemperature', String(sn.name), 's' + sn.id, g); });
    show(devs, sensors);
}

function refreshDevices() {
    var devs = api('devices/list?supportedMethods=' + (TURNON | TURNOFF | DIM));
    var sensors = api('sensors/list?includeValues=1');
    if (devs == null || sensors == null)
        return IH.ih_log(NO_ANSWER);
    show(devs, sensors);
}

function show(devs, sensors) {
    devs.device.forEach(function (d) {
        IH.setSwitchStatus('d' + d.id, d.state != TURNOFF);
        if (d.methods & DIM)
            IH.setDimmerLevel('d' + d.id, d.state == DIM ? Math.round(d.statevalue * 100 / 255) : d.state == TURNON ? 100 : 0);
    });
    sensors.sensor.forEach(function (sn) {
        var temp = (sn.data || []).filter(function (v) { return v.name == 'temp'; })[0];
        if (temp)
            IH.setSimpleSensorValue('s' + sn.id, parseFloat(temp.value));
    });
}

function command(path) {
    var res = api(path);
    refreshDevices();
    return res != null && res.status == 'success';
}

function setSwitchStatusFromUI(devId, on) {
    return command('device/' + (on ? 'turnOn' : 'turnOff') + '?id=' + devId.substring(1));
}

function setDimmerValue(devId, value) {
    return command('device/dim?id=' + devId.substring(1) + '&level=' + Math.round(value * 255 / 100));
}

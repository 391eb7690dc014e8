// Z-Way Z-Wave controller on the home network, through its ZAutomation API (HTTP, JSON, port
// 8083): POST /ZAutomation/api/v1/login gives a session id (header ZWAYSession), GET devices
// lists the virtual devices with their metrics, GET devices/ID/command/on|off|exact?level=N
// commands one. Devices: switches, dimmers, sensors and scenes (toggle buttons).
var conn_name = 'Z-Way';
var conn_shortname = 'ZWY';
var conn_desc = _('Z-Way Z-Wave controller');
var conn_icon = 'zwayconnector';
var conn_port = 8083;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'Z-Way', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.170'},
    {type: 'text', id: 'login', name: _('Login'), placeholder: 'admin'},
    {type: 'password', id: 'password', name: _('Password'), placeholder: _('Your Z-Way password')}
], description: _('The address of the Z-Way controller on your network and your account')}]};

var KINDS = {switchBinary: 'DevSwitch', switchMultilevel: 'DevDimmer', sensorMultilevel: 'DevGenericSensor', toggleButton: 'DevScene'};

function api(path) {
    return 'http://' + address() + '/ZAutomation/api/v1/' + path;
}

function login(s) {
    var res = postJson('http://' + address(s) + '/ZAutomation/api/v1/login', {form: true, login: s.login, password: s.password,
        keepme: false, default_ui: 1});
    return res && res.data && res.data.sid ? String(res.data.sid) : null;
}

function checkSystem(s) {
    if (IH.httpGetSync('http://' + address(s) + '/ZAutomation/api/v1/status') == null)
        return null;
    var sid = login(s);
    return sid ? {name: 'Z-Way', sid: sid} : _('Wrong login or password.');
}

function call(path) {
    var res = getJson(api(path), {ZWAYSession: setting('sid')});
    if (res == null || res.code == 401) {
        var sid = login({ip: setting('ip'), login: setting('login'), password: setting('password')});
        if (sid == null)
            return null;
        IH.setSetting_Str('sid', sid);
        res = getJson(api(path), {ZWAYSession: sid});
    }
    return res && res.code == 200 ? res : null;
}

function devices() {
    var res = call('devices');
    return res == null ? null : res.data.devices.filter(function (d) { return KINDS[d.deviceType] && !d.permanently_hidden; });
}

function getDevices(force) {
    var list = devices();
    if (list == null)
        return IH.ih_log(NO_ANSWER);
    var g = addGroup();
    list.forEach(function (d) { IH.addDevice(KINDS[d.deviceType], String(d.metrics.title), String(d.id), g); });
    show(list);
}

function refreshDevices() {
    var list = devices();
    if (list == null)
        return IH.ih_log(NO_ANSWER);
    show(list);
}

function show(list) {
    list.forEach(function (d) {
        var id = String(d.id), m = d.metrics;
        if (d.deviceType == 'switchBinary')
            IH.setSwitchStatus(id, m.level == 'on');
        if (d.deviceType == 'switchMultilevel') {
            IH.setSwitchStatus(id, m.level > 0);
            IH.setDimmerLevel(id, Math.min(100, parseInt(m.level)));
        }
        if (d.deviceType == 'sensorMultilevel') {
            IH.setStringSensorValue(id, String(m.level));
            IH.setSimpleSensorUnit(id, String(m.scaleTitle || ''));
        }
    });
}

function command(devId, cmd) {
    var res = call('devices/' + encodeURIComponent(devId) + '/command/' + cmd);
    refreshDevices();
    return res != null;
}

function setSwitchStatusFromUI(devId, on) {
    return command(devId, on ? 'on' : 'off');
}

function setDimmerValue(devId, value) {
    return command(devId, 'exact?level=' + Math.min(99, value));
}

function launchScene(devId) {
    return command(devId, 'on');
}

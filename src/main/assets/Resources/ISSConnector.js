// Standard home automation server (HTTP API, JSON), as the Java standard-system connector reads
// it: GET <base>/system, <base>/rooms, <base>/devices ({devices: [{id, name, type, room,
// params: [{key, value, unit}]}]}) and <base>/devices/ID/action/ACTION[/PARAM] ({success}).
// Devices: those the server lists, of the type it gives (DevSwitch, DevDimmer, DevShutter...).
var conn_name = 'GalnoNo Standard System';
var conn_shortname = 'ISS';
var conn_desc = _('Standard home automation server (HTTP API)');
var conn_icon = 'system_iss';
var conn_port = 0;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: _('Server'), fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.10:8080/api'},
    {type: 'text', id: 'login', name: _('Login'), placeholder: _('Optional'), optional: true},
    {type: 'password', id: 'password', name: _('Password'), placeholder: _('Optional'), optional: true}
], description: _('The address of the server\'s API, with its port and path')}]};

var SENSORS = ['DevTemperature', 'DevHygrometry', 'DevLuminosity', 'DevUV', 'DevNoise', 'DevPressure', 'DevCO2'];

function url(path, s) {
    s = s || {ip: setting('ip'), login: setting('login'), password: setting('password')};
    var auth = s.login ? encodeURIComponent(s.login) + ':' + encodeURIComponent(s.password) + '@' : '';
    return 'http://' + auth + s.ip.replace(/^https?:\/\//, '').replace(/\/$/, '') + '/' + path;
}

function checkSystem(s) {
    var sys = getJson(url('system', s));
    return sys && sys.id != null ? {name: _('Home server')} : null;
}

function param(dev, key) {
    var p = (dev.params || []).filter(function (p) { return p.key.toLowerCase() == key; })[0];
    return p ? String(p.value) : '';
}

function getDevices(force) {
    var rooms = getJson(url('rooms'));
    var devs = getJson(url('devices'));
    if (rooms == null || devs == null)
        return IH.ih_log(NO_ANSWER);
    rooms.rooms.forEach(function (r) { IH.addGroup(String(r.name), String(r.id)); });
    devs.devices.forEach(function (d) { IH.addDevice(String(d.type), String(d.name), String(d.id), String(d.room)); });
    show(devs.devices);
}

function refreshDevices() {
    var devs = getJson(url('devices'));
    if (devs == null)
        return IH.ih_log(NO_ANSWER);
    show(devs.devices);
}

function show(devices) {
    devices.forEach(function (d) {
        var id = String(d.id), t = String(d.type);
        if (t == 'DevSwitch' || t == 'DevDimmer' || t.indexOf('DevRGBLight') == 0)
            IH.setSwitchStatus(id, param(d, 'status') == '1');
        if (t == 'DevDimmer' || t == 'DevRGBLightDim')
            IH.setDimmerLevel(id, parseInt(param(d, 'level')));
        if (t.indexOf('DevRGBLight') == 0)
            IH.device_setRGBColor(id, param(d, 'color'));
        if (t == 'DevShutter')
            IH.device_setShutterPosition(id, parseInt(param(d, 'level')));
        if (t == 'DevLock')
            IH.setLockStatus(id, param(d, 'status') == '1');
        if (t == 'DevMultiSwitch')
            IH.setMultiSwitchValue(id, param(d, 'value'));
        if (t == 'DevGenericSensor')
            IH.setStringSensorValue(id, param(d, 'value'));
        if (SENSORS.indexOf(t) >= 0)
            IH.setSimpleSensorValue(id, parseFloat(param(d, 'value')));
        if (t == 'DevElectricity') {
            IH.setMultiSensorValue(id, 'curpower', parseFloat(param(d, 'watts')));
            IH.setMultiSensorValue(id, 'totalpower', parseFloat(param(d, 'consototal')));
        }
        if (t == 'DevThermostat') {
            IH.setSimpleSensorValue(id, parseFloat(param(d, 'curtemp')));
            IH.device_setThermostatSetPoint(id, parseFloat(param(d, 'cursetpoint')), 0);
            IH.device_setThermostatMode(id, param(d, 'curmode'));
        }
    });
}

function action(devId, name, arg) {
    var res = getJson(url('devices/' + encodeURIComponent(devId) + '/action/' + name + (arg == null ? '' : '/' + encodeURIComponent(arg))));
    refreshDevices();
    return res != null && res.success == true;
}

function setSwitchStatusFromUI(devId, on) {
    return action(devId, 'setStatus', on ? '1' : '0');
}

function setLockStatusFromUI(devId, locked) {
    return action(devId, 'setStatus', locked ? '1' : '0');
}

function setDimmerValue(devId, value) {
    return action(devId, 'setLevel', String(value));
}

function setShutterPosition(devId, value) {
    return action(devId, 'setLevel', String(value));
}

function pulseShutter(devId, up) {
    return action(devId, 'pulseShutter', up ? 'up' : 'down');
}

function stopShutter(devId) {
    return action(devId, 'stopShutter');
}

function setRGBColor(devId, argb) {
    return action(devId, 'setColor', argb);
}

function setMultiSwitchStatus(devId, value) {
    return action(devId, 'setChoice', value);
}

function launchScene(devId) {
    return action(devId, 'launchScene');
}

function system_setThermostatSetPoint(devId, value, index) {
    return action(devId, 'setSetPoint', String(value));
}

function system_setThermostatMode(devId, mode) {
    return action(devId, 'setMode', mode);
}

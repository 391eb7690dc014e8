// Jeedom server on the home network, through its JSON-RPC API (HTTP POST /core/api/jeeApi.php,
// with the API key): "ping", "object::full" (rooms with their equipments and commands and the
// commands' states) and "cmd::execCmd". Devices: one per equipment, by its commands' generic
// types: dimmer (LIGHT_SLIDER), switch (LIGHT_ON/OFF, ENERGY_ON/OFF) or temperature sensor.
var conn_name = 'Jeedom V1';
var conn_shortname = 'JE';
var conn_desc = _('Jeedom home automation server');
var conn_icon = 'jeedomconnector';
var conn_port = 80;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'Jeedom', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.70'},
    {type: 'password', id: 'apikey', name: _('API key'), placeholder: _('Settings > System > Configuration > API')}
], description: _('The address of the Jeedom server on your network and its API key')}]};

function rpc(method, params, s) {
    params = params || {};
    params.apikey = s ? s.apikey : setting('apikey');
    return postJson('http://' + address(s) + '/core/api/jeeApi.php', {jsonrpc: '2.0', id: 1, method: method, params: params});
}

function checkSystem(s) {
    var res = rpc('ping', null, s);
    if (res == null)
        return null;
    return res.result == 'pong' ? {name: 'Jeedom'} : String(res.error ? res.error.message : NO_ANSWER);
}

function cmd(eq, types) {
    return eq.cmds.filter(function (c) { return types.indexOf(c.generic_type) >= 0; })[0];
}

function kind(eq) {
    return cmd(eq, ['LIGHT_SLIDER']) ? 'DevDimmer' : cmd(eq, ['LIGHT_ON', 'ENERGY_ON']) ? 'DevSwitch'
        : cmd(eq, ['TEMPERATURE']) ? 'DevTemperature' : null;
}

function equipments() {
    var res = rpc('object::full');
    if (res == null || res.result == null)
        return null;
    var eqs = [];
    res.result.forEach(function (o) { (o.eqLogics || []).forEach(function (eq) { eq.room = o; eqs.push(eq); }); });
    return eqs;
}

function getDevices(force) {
    var eqs = equipments();
    if (eqs == null)
        return IH.ih_log(NO_ANSWER);
    var rooms = {};
    eqs.forEach(function (eq) {
        if (kind(eq)) {
            if (!rooms[eq.room.id])
                rooms[eq.room.id] = IH.addGroup(String(eq.room.name), String(eq.room.id));
            IH.addDevice(kind(eq), String(eq.name), String(eq.id), String(eq.room.id));
        }
    });
    show(eqs);
}

function refreshDevices() {
    var eqs = equipments();
    if (eqs == null)
        return IH.ih_log(NO_ANSWER);
    show(eqs);
}

function show(eqs) {
    eqs.forEach(function (eq) {
        var id = String(eq.id);
        var state = cmd(eq, ['LIGHT_STATE', 'ENERGY_STATE']);
        if (kind(eq) != 'DevTemperature')
            IH.setSwitchStatus(id, state.state > 0);
        if (kind(eq) == 'DevDimmer')
            IH.setDimmerLevel(id, parseInt(state.state));
        if (kind(eq) == 'DevTemperature')
            IH.setSimpleSensorValue(id, parseFloat(cmd(eq, ['TEMPERATURE']).state));
    });
}

function exec(devId, types, options) {
    var eqs = equipments() || [];
    var eq = eqs.filter(function (e) { return String(e.id) == devId; })[0];
    var c = eq ? cmd(eq, types) : null;
    var res = c ? rpc('cmd::execCmd', {id: c.id, options: options || {}}) : null;
    refreshDevices();
    return res != null && res.error == null;
}

function setSwitchStatusFromUI(devId, on) {
    return exec(devId, on ? ['LIGHT_ON', 'ENERGY_ON'] : ['LIGHT_OFF', 'ENERGY_OFF']);
}

function setDimmerValue(devId, value) {
    return exec(devId, ['LIGHT_SLIDER'], {slider: value});
}

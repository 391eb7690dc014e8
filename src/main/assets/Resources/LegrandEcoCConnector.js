// Legrand EcoCompteur energy meter on the home network, through its web server (HTTP, JSON):
// /inst.json gives the current power of its five circuits (data1..data5, W) and the gas and
// water counters (data6, data7). Devices: one meter per circuit, and the counters.
var conn_name = 'Legrand EcoCompteur';
var conn_shortname = 'LEC';
var conn_desc = _('Legrand EcoCompteur energy meter');
var conn_icon = 'legrandecocconnector';
var conn_port = 80;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'EcoCompteur', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.90'}
], description: _('The address of the EcoCompteur on your network')}]};

var CIRCUITS = [_('Heating'), _('Cooling'), _('Hot water'), _('Sockets'), _('Other')];
var COUNTERS = {data6: _('Gas'), data7: _('Water')};

function inst(s) {
    return getJson('http://' + address(s) + '/inst.json');
}

function checkSystem(s) {
    var res = inst(s);
    return res && res.data1 != null ? {name: 'EcoCompteur'} : null;
}

function getDevices(force) {
    var res = inst();
    if (res == null)
        return IH.ih_log(NO_ANSWER);
    var g = addGroup();
    CIRCUITS.forEach(function (name, i) { IH.addDevice('DevElectricity', name, 'data' + (i + 1), g); });
    for (var k in COUNTERS) {
        IH.addDevice('DevGenericSensor', COUNTERS[k], k, g);
        IH.setSimpleSensorUnit(k, 'm3');
    }
    show(res);
}

function refreshDevices() {
    var res = inst();
    if (res == null)
        return IH.ih_log(NO_ANSWER);
    show(res);
}

function show(res) {
    CIRCUITS.forEach(function (name, i) { IH.setMultiSensorValue('data' + (i + 1), 'curpower', parseFloat(res['data' + (i + 1)])); });
    for (var k in COUNTERS)
        IH.setStringSensorValue(k, String(res[k]));
}

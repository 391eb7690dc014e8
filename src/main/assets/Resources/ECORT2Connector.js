// ECO-RT2 energy monitor on the home network, through its JSON API (HTTP):
// /api/xdevices.json?key=KEY&Get=all reads the teleinfo and relays, SetR=nn / ClearR=nn switch a relay.
// Devices: the teleinfo meter (current power, total) and the relays.
var conn_name = 'ECO-RT2';
var conn_shortname = 'RT2';
var conn_desc = _('ECO-RT2 energy monitoring');
var conn_icon = 'system_gce';
var conn_port = 80;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'ECO-RT2', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.30'},
    {type: 'password', id: 'key', name: _('API key'), placeholder: _('The API key set on the box'), optional: true}
], description: _('The address of the ECO-RT2 on your network')}]};

function api(query, s) {
    return getJson('http://' + address(s) + '/api/xdevices.json?key=' + encodeURIComponent(s ? s.key : setting('key')) + '&' + query);
}

function checkSystem(s) {
    var all = api('Get=all', s);
    if (all == null)
        return null;
    return all.status == 'Success' ? {name: conn_name} : _('The API key is wrong.');
}

function relays(all) {
    var res = [];
    for (var k in all)
        if (/^R\d+$/.test(k))
            res.push(k);
    return res;
}

function getDevices(force) {
    var all = api('Get=all');
    if (all == null)
        return IH.ih_log(NO_ANSWER);
    var g = addGroup();
    IH.addDevice('DevElectricity', _('Meter'), 'T1', g);
    relays(all).forEach(function (r) { IH.addDevice('DevSwitch', tr('Relay %{n}', {n: r.substring(1)}), r, g); });
    show(all);
}

function refreshDevices() {
    var all = api('Get=all');
    if (all == null)
        return IH.ih_log(NO_ANSWER);
    show(all);
}

function show(all) {
    IH.setMultiSensorValue('T1', 'curpower', parseFloat(all.T1_PAPP));
    IH.setMultiSensorValue('T1', 'totalpower', parseFloat(all.T1_BASE) / 1000);
    IH.setMultiSensorUnit('T1', 'totalpower', 'kWh');
    relays(all).forEach(function (r) { IH.setSwitchStatus(r, all[r] == 1); });
}

function setSwitchStatusFromUI(devId, on) {
    var n = ('0' + devId.substring(1)).slice(-2);
    var res = api((on ? 'SetR=' : 'ClearR=') + n);
    refreshDevices();
    return res != null && res.status == 'Success';
}

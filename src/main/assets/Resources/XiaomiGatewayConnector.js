// Xiaomi gateway on the home network, through its LAN protocol (JSON datagrams, UDP port 9898;
// the LAN protocol is switched on in the Mi Home app, which gives its password): get_id_list
// lists the sub-devices and gives a token, read gives a device's model and data, write sets a
// plug's status with a key (the token AES-128-CBC-encrypted with the password and the
// protocol's fixed IV). Devices: plugs and switches, temperature sensors, door sensors.
var conn_name = 'Xiaomi Gateway (Beta)';
var conn_shortname = 'XG';
var conn_desc = _('Xiaomi gateway and sensors');
var conn_icon = 'xiaomigatewayconnector';
var conn_port = 9898;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'Xiaomi', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.140'},
    {type: 'password', id: 'password', name: _('Password'), placeholder: _('Mi Home > Gateway > About > LAN protocol')}
], description: _('The address of the gateway on your network and the password of its LAN protocol')}]};

var IV = '17996d093d28ddb3ba695a2e6f58562e';
var KINDS = {plug: 'DevSwitch', ctrl_neutral1: 'DevSwitch', sensor_ht: 'DevTemperature', magnet: 'DevDoor'};
var NAMES = {plug: 'Plug %{n}', ctrl_neutral1: 'Wall switch %{n}', sensor_ht: 'Temperature %{n}', magnet: 'Door sensor %{n}'};

function udp(msg, s) {
    var hp = address(s).split(':');
    return parse(IH.sendUDPMessage(hp[0], parseInt(hp[1]), JSON.stringify(msg), 2000));
}

function checkSystem(s) {
    if (s.password.length != 16)
        return _('The password has 16 characters.');
    var ids = udp({cmd: 'get_id_list'}, s);
    return ids && ids.cmd == 'get_id_list_ack' ? {name: 'Xiaomi Gateway'} : null;
}

function devices() {
    var ids = udp({cmd: 'get_id_list'});
    if (ids == null)
        return null;
    var res = [];
    JSON.parse(ids.data).forEach(function (sid) {
        var r = udp({cmd: 'read', sid: sid});
        if (r && KINDS[r.model])
            res.push({sid: sid, model: r.model, data: JSON.parse(r.data)});
    });
    return res;
}

function getDevices(force) {
    var list = devices();
    if (list == null)
        return IH.ih_log(NO_ANSWER);
    var g = addGroup();
    list.forEach(function (d, i) { IH.addDevice(KINDS[d.model], tr(NAMES[d.model], {n: i + 1}), d.sid, g); });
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
        if (KINDS[d.model] == 'DevSwitch')
            IH.setSwitchStatus(d.sid, d.data.status == 'on');
        if (d.model == 'sensor_ht')
            IH.setSimpleSensorValue(d.sid, parseInt(d.data.temperature) / 100.0);
        if (d.model == 'magnet')
            IH.setSecuritySensorTripped(d.sid, d.data.status == 'open');
    });
}

function setSwitchStatusFromUI(devId, on) {
    var ids = udp({cmd: 'get_id_list'});
    var r = udp({cmd: 'read', sid: devId});
    if (ids == null || r == null)
        return false;
    var key = IH.encryptedStringWithHexIV(String(ids.token), setting('password'), IV).substring(0, 32);
    var res = udp({cmd: 'write', model: r.model, sid: devId, data: JSON.stringify({status: on ? 'on' : 'off', key: key})});
    refreshDevices();
    return res != null && JSON.parse(res.data).error == null;
}

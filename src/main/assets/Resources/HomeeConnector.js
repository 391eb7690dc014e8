// homee cube on the home network, through its local API on port 7681: an HTTP post to
// /access_token (Basic auth: user and SHA-512 of the password) gives a token, then WebSocket
// messages on ws://homee:7681/connection?access_token=TOKEN read the nodes ("GET:nodes") and set
// an attribute ("PUT:/nodes/N/attributes/A?target_value=V").
// Devices: one per node, by its attributes: dimmer, switch or temperature sensor.
var conn_name = 'homee';
var conn_shortname = 'HEE';
var conn_desc = _('homee smart home cubes');
var conn_icon = 'homeeconnector';
var conn_port = 7681;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'homee', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.50'},
    {type: 'text', id: 'user', name: _('User'), placeholder: _('Your homee user name')},
    {type: 'password', id: 'password', name: _('Password'), placeholder: _('Your homee password')}
], description: _('The address of the homee cube on your network and your account')}]};

var ON_OFF = 1, DIM = 2, TEMPERATURE = 5;

function homee(msg, expected) {
    return parse(IH.wssSendMessageAsync('ws://' + address() + '/connection?access_token=' + setting('token'), '', msg, expected, 5000));
}

function checkSystem(s) {
    var txt = IH.httpPostHeadRawSync('http://' + s.user + ':' + IH.sha512(s.password) + '@' + address(s) + '/access_token',
        'device_name=GalnoNo&device_hardware_id=' + conn_shortname + '&device_os=5&device_type=3&device_app=1',
        {'Content-Type': 'application/x-www-form-urlencoded'});
    if (txt == null)
        return null;
    var m = /access_token=([^&]+)/.exec(String(txt));
    return m ? {name: 'homee', token: m[1]} : _('Wrong user or password.');
}

function attr(node, type) {
    return node.attributes.filter(function (a) { return a.type == type; })[0];
}

function getDevices(force) {
    var res = homee('GET:nodes', '"nodes"');
    if (res == null)
        return IH.ih_log(NO_ANSWER);
    var g = addGroup();
    res.nodes.forEach(function (n) {
        var cls = attr(n, DIM) ? 'DevDimmer' : attr(n, ON_OFF) ? 'DevSwitch' : attr(n, TEMPERATURE) ? 'DevTemperature' : null;
        if (cls)
            IH.addDevice(cls, decodeURIComponent(n.name), String(n.id), g);
    });
    show(res.nodes);
}

function refreshDevices() {
    var res = homee('GET:nodes', '"nodes"');
    if (res == null)
        return IH.ih_log(NO_ANSWER);
    show(res.nodes);
}

function show(nodes) {
    nodes.forEach(function (n) {
        var id = String(n.id);
        if (attr(n, ON_OFF))
            IH.setSwitchStatus(id, attr(n, ON_OFF).current_value == 1);
        if (attr(n, DIM))
            IH.setDimmerLevel(id, parseInt(attr(n, DIM).current_value));
        if (attr(n, TEMPERATURE) && !attr(n, ON_OFF))
            IH.setSimpleSensorValue(id, parseFloat(attr(n, TEMPERATURE).current_value));
    });
}

function put(devId, type, value) {
    var res = homee('GET:nodes', '"nodes"');
    var node = res == null ? null : res.nodes.filter(function (n) { return String(n.id) == devId; })[0];
    if (node == null || !attr(node, type))
        return false;
    var ok = homee('PUT:/nodes/' + devId + '/attributes/' + attr(node, type).id + '?target_value=' + value, '"attribute"') != null;
    refreshDevices();
    return ok;
}

function setSwitchStatusFromUI(devId, on) {
    return put(devId, ON_OFF, on ? 1 : 0);
}

function setDimmerValue(devId, value) {
    return put(devId, DIM, value);
}

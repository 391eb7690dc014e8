// Nexus Nero controller (a Vera-based box) on the home network, through its local HTTP API on
// port 3480: data_request?id=sdata (rooms, scenes, devices with their category and states) and
// data_request?id=lu_action (SwitchPower1 SetTarget, Dimming1 SetLoadLevelTarget, DoorLock1
// SetTarget, HomeAutomationGateway1 RunScene). Devices: dimmers, switches, locks, temperature
// sensors and scenes.
var conn_name = 'Nexus Nero';
var conn_shortname = 'NN';
var conn_desc = _('Nexus Nero controller');
var conn_icon = 'nexusneroconnector';
var conn_port = 3480;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'Nexus Nero', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.100'}
], description: _('The address of the Nexus Nero on your network')}]};

var KINDS = {2: 'DevDimmer', 3: 'DevSwitch', 7: 'DevLock', 17: 'DevTemperature'};
var SERVICE = 'urn:upnp-org:serviceId:';

function sdata(s) {
    return getJson('http://' + address(s) + '/data_request?id=sdata&output_format=json');
}

function checkSystem(s) {
    var res = sdata(s);
    return res && res.devices ? {name: 'Nexus Nero'} : null;
}

function getDevices(force) {
    var res = sdata();
    if (res == null)
        return IH.ih_log(NO_ANSWER);
    var g = addGroup();
    res.rooms.forEach(function (r) { IH.addGroup(String(r.name), 'r' + r.id); });
    res.devices.forEach(function (d) {
        if (KINDS[d.category])
            IH.addDevice(KINDS[d.category], String(d.name), String(d.id), d.room ? 'r' + d.room : g);
    });
    res.scenes.forEach(function (sc) { IH.addDevice('DevScene', String(sc.name), 's' + sc.id, g); });
    show(res);
}

function refreshDevices() {
    var res = sdata();
    if (res == null)
        return IH.ih_log(NO_ANSWER);
    show(res);
}

function show(res) {
    res.devices.forEach(function (d) {
        var id = String(d.id);
        if (d.category == 2 || d.category == 3)
            IH.setSwitchStatus(id, d.status == '1');
        if (d.category == 2)
            IH.setDimmerLevel(id, parseInt(d.level));
        if (d.category == 7)
            IH.setLockStatus(id, d.locked == '1');
        if (d.category == 17)
            IH.setSimpleSensorValue(id, parseFloat(d.temperature));
    });
}

function action(query) {
    var res = IH.httpGetSync('http://' + address() + '/data_request?id=lu_action&output_format=json&' + query);
    refreshDevices();
    return res != null && String(res).indexOf('ERROR') < 0;
}

function setSwitchStatusFromUI(devId, on) {
    return action('DeviceNum=' + devId + '&serviceId=' + SERVICE + 'SwitchPower1&action=SetTarget&newTargetValue=' + (on ? 1 : 0));
}

function setDimmerValue(devId, value) {
    return action('DeviceNum=' + devId + '&serviceId=' + SERVICE + 'Dimming1&action=SetLoadLevelTarget&newLoadlevelTarget=' + value);
}

function setLockStatusFromUI(devId, locked) {
    return action('DeviceNum=' + devId + '&serviceId=urn:micasaverde-com:serviceId:DoorLock1&action=SetTarget&newTargetValue='
        + (locked ? 1 : 0));
}

function launchScene(devId) {
    return action('serviceId=urn:micasaverde-com:serviceId:HomeAutomationGateway1&action=RunScene&SceneNum=' + devId.substring(1));
}

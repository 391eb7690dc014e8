// Nuki smart locks, through the Nuki bridge's HTTP API on the home network (port 8080, with the
// bridge's API token): /list (the paired locks with their last known state), /lockAction
// (action 1 unlock, 2 lock). Devices: one lock per smart lock, with its battery.
var conn_name = 'Nuki';
var conn_shortname = 'NK';
var conn_desc = _('Nuki smart locks');
var conn_icon = 'nukiconnector';
var conn_port = 8080;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'Nuki', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.110'},
    {type: 'password', id: 'token', name: _('API token'), placeholder: _('Nuki app > Manage bridge > API')}
], description: _('The address of the Nuki bridge on your network, and its API token (enable the HTTP API in the Nuki app)')}]};

var LOCKED = 1, UNLOCK = 1, LOCK = 2;

function call(path, s) {
    return IH.httpGetSync('http://' + address(s) + '/' + path + (path.indexOf('?') < 0 ? '?' : '&') + 'token='
        + encodeURIComponent(s ? s.token : setting('token')));
}

function locks(s) {
    var res = parse(call('list', s));
    return Array.isArray(res) ? res : null;
}

function checkSystem(s) {
    if (call('list', s) == null)
        return null;
    return locks(s) ? {name: 'Nuki'} : _('The API token is wrong.');
}

function getDevices(force) {
    var list = locks();
    if (list == null)
        return IH.ih_log(NO_ANSWER);
    var g = addGroup();
    list.forEach(function (l) { IH.addDevice('DevLock', String(l.name), String(l.nukiId), g); });
    show(list);
}

function refreshDevices() {
    var list = locks();
    if (list == null)
        return IH.ih_log(NO_ANSWER);
    show(list);
}

function show(list) {
    list.forEach(function (l) {
        IH.setLockStatus(String(l.nukiId), l.lastKnownState.state == LOCKED);
        IH.device_setBatteryLevel(String(l.nukiId), l.lastKnownState.batteryCritical ? 10 : 100);
    });
}

function setLockStatusFromUI(devId, locked) {
    var res = parse(call('lockAction?nukiId=' + devId + '&action=' + (locked ? LOCK : UNLOCK)));
    refreshDevices();
    return res != null && res.success == true;
}

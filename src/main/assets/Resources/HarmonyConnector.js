// Logitech Harmony hub on the home network, through its local API on port 8088: an HTTP post
// (setup.account?getProvisionInfo) gives the hub's remote id, then WebSocket messages on
// ws://hub:8088/?domain=svcs.myharmony.com&hubId=ID read the configuration (engine?config), the
// current activity (engine?getCurrentActivity) and start an activity (activityengine?runactivity).
// Devices: the activities (a multi-switch) and the power (off = the PowerOff activity -1).
var conn_name = 'Logitech Harmony';
var conn_shortname = 'HAR';
var conn_desc = _('Logitech Harmony hub and activities');
var conn_icon = 'system_harmony';
var conn_port = 8088;
var conn_additionalFiles = ['LocalSystem'];
var conn_configuration = {steps: [{type: 'standard', title: 'Harmony', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.40'}
], description: _('The address of the Harmony hub on your network')}]};

var ENGINE = 'vnd.logitech.harmony/vnd.logitech.harmony.engine?';

function remoteId(s) {
    var res = postJson('http://' + address(s) + '/', {id: 1, cmd: 'setup.account?getProvisionInfo', params: {}},
        {Origin: 'http://sl.dhg.myharmony.com', Accept: 'utf-8'});
    return res && res.data ? String(res.data.activeRemoteId) : null;
}

function hub(cmd, params) {
    var id = setting('hubId');
    var msg = {hubId: id, timeout: 30, hbus: {cmd: cmd, id: String(new Date().getTime()), params: params || {verb: 'get'}}};
    var res = parse(IH.wssSendMessageAsync('ws://' + address() + '/?domain=svcs.myharmony.com&hubId=' + id, '',
        JSON.stringify(msg), cmd, 5000));
    return res && res.code == 200 ? res : null;
}

function checkSystem(s) {
    var id = remoteId(s);
    return id == null ? null : {name: 'Harmony Hub', hubId: id};
}

function getDevices(force) {
    var g = addGroup();
    IH.addDevice('DevMultiSwitch', _('Activity'), 'activity', g);
    IH.addDevice('DevSwitch', _('Power'), 'power', g);
    var cfg = hub(ENGINE + 'config');
    if (cfg == null)
        return IH.ih_log(NO_ANSWER);
    var values = {};
    cfg.data.activity.forEach(function (a) { values['v' + a.id] = {id: String(a.id), name: String(a.label)}; });
    IH.setMultiSwitchAvailableValues('activity', values);
    refreshDevices();
}

function refreshDevices() {
    var cur = hub(ENGINE + 'getCurrentActivity');
    if (cur == null)
        return IH.ih_log(NO_ANSWER);
    IH.setMultiSwitchValue('activity', String(cur.data.result));
    IH.setSwitchStatus('power', String(cur.data.result) != '-1');
}

function start(activityId) {
    var ok = hub('harmony.activityengine?runactivity',
        {async: 'true', timestamp: 0, args: {rule: 'start'}, activityId: String(activityId)}) != null;
    refreshDevices();
    return ok;
}

function setMultiSwitchStatus(devId, activityId) {
    return start(activityId);
}

function setSwitchStatusFromUI(devId, on) {
    if (!on)
        return start('-1');
    var cfg = hub(ENGINE + 'config');
    var first = cfg == null ? [] : cfg.data.activity.filter(function (a) { return String(a.id) != '-1'; });
    return first.length > 0 && start(first[0].id);
}

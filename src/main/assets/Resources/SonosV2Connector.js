// Sonos speakers on the home network, all found from one of them: its ZoneGroupTopology
// service (GetZoneGroupState, on port 1400) lists every speaker with its room and address; each
// is then controlled through its UPnP services (see Sonos.js). Devices: one player per speaker.
var conn_name = 'Sonos';
var conn_shortname = 'SO2';
var conn_desc = _('Sonos speakers');
var conn_icon = 'sonosconnector';
var conn_port = 1400;
var conn_additionalFiles = ['LocalSystem', 'Sonos'];
var conn_configuration = {steps: [{type: 'standard', title: 'Sonos', fields: [
    {type: 'text', id: 'ip', name: _('Address'), placeholder: '192.168.1.120'}
], description: _('The address of one of your Sonos speakers on your network')}]};

var ZGT = ['/ZoneGroupTopology/Control', 'ZoneGroupTopology', false];

function speakers(s) {
    var res = soap('http://' + address(s), ZGT, 'GetZoneGroupState');
    var state = res == null ? null : parse(IH.xml2json(String(res.ZoneGroupState)));
    if (state == null)
        return null;
    var found = [];
    list(child(child(state, 'ZoneGroupState') || state, 'ZoneGroups').ZoneGroup).forEach(function (group) {
        list(group.ZoneGroupMember).forEach(function (m) {
            found.push({id: String(m.UUID).replace(/\W|_/g, ''), name: String(m.ZoneName), base: String(m.Location).replace(/^(https?:\/\/[^\/]+).*$/, '$1')});
        });
    });
    return found;
}

function checkSystem(s) {
    return speakers(s) ? {name: 'Sonos'} : null;
}

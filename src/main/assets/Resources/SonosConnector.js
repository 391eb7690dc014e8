// Sonos speakers (the first connector: each speaker by its address) on the home network,
// through their UPnP services on port 1400 (see Sonos.js); a speaker's name is its room, read
// from /xml/device_description.xml. Devices: one player per speaker.
var conn_name = 'Sonos (Deprecated)';
var conn_shortname = 'SO';
var conn_desc = _('Sonos speakers');
var conn_icon = 'sonosconnector';
var conn_port = 1400;
var conn_additionalFiles = ['LocalSystem', 'Sonos'];
var conn_configuration = {steps: [{type: 'standard', title: 'Sonos', fields: [
    {type: 'text', id: 'ip', name: _('Addresses'), placeholder: '192.168.1.120, 192.168.1.121'}
], description: _('The addresses of your Sonos speakers on your network, separated by commas')}]};

function speakers(s) {
    var res = [];
    var ips = (s ? s.ip : setting('ip')).split(',');
    for (var i = 0; i < ips.length; i++) {
        var base = 'http://' + address({ip: ips[i].trim()});
        var desc = getXml(base + '/xml/device_description.xml');
        if (desc == null || desc.root == null)
            return null;
        res.push({id: 'p' + i, name: String(desc.root.device.roomName || desc.root.device.friendlyName), base: base});
    }
    return res;
}

function checkSystem(s) {
    return speakers(s) ? {name: 'Sonos'} : null;
}

// Musaic speakers on the home network: UPnP AV media renderers. Each speaker is read from its
// UPnP device description (the address its SSDP announce gives as LOCATION, "/description.xml"
// when only host and port are typed): its name and its services' control paths, which
// Sonos.js then calls by SOAP (AVTransport, RenderingControl). Devices: one player per speaker.
var conn_name = 'Musaic';
var conn_shortname = 'MU';
var conn_desc = _('Musaic multi-room speakers');
var conn_icon = 'system_musaic';
var conn_port = 49152;
var conn_additionalFiles = ['LocalSystem', 'Sonos'];
var conn_configuration = {steps: [{type: 'standard', title: 'Musaic', fields: [
    {type: 'text', id: 'ip', name: _('Addresses'), placeholder: '192.168.1.130:49152/description.xml'}
], description: _('The UPnP description addresses of your Musaic speakers on your network, separated by commas')}]};

function speakers(s) {
    var res = [];
    var ips = (s ? s.ip : setting('ip')).split(',');
    for (var i = 0; i < ips.length; i++) {
        var ip = ips[i].trim().replace(/^https?:\/\//, '');
        var slash = ip.indexOf('/');
        var base = 'http://' + address({ip: slash < 0 ? ip : ip.slice(0, slash)});
        var desc = getXml(base + (slash < 0 ? '/description.xml' : ip.slice(slash)));
        var dev = desc && desc.root ? desc.root.device : null;
        if (dev == null)
            return null;
        var paths = {};
        list(dev.serviceList ? dev.serviceList.service : null).forEach(function (sv) {
            var url = String(sv.controlURL).replace(/^https?:\/\/[^\/]+/, '');
            paths[String(sv.serviceType).split(':')[3]] = url.charAt(0) == '/' ? url : '/' + url;
        });
        if (!paths.AVTransport || !paths.RenderingControl)
            return null;
        res.push({id: 'm' + i, name: String(dev.friendlyName), base: base, paths: paths});
    }
    return res;
}

function checkSystem(s) {
    return speakers(s) ? {name: 'Musaic'} : null;
}

// Parking Rennes: car parks with their free spaces in real time, from the Rennes Métropole
// open-data dataset export-api-parking-citedia; the car parks the user names as devices.
var conn_name = 'Parking Rennes';
var conn_shortname = 'RP';
var conn_desc = _('Free spaces of the car parks in Rennes');
var conn_icon = 'rennesparkingconnector';
var conn_kind = 'parking';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: _('Parking Rennes'), fields: [
    {type: 'text', id: 'places', name: _('Car parks'), placeholder: _('Car park names, separated by commas')}
]}]};

function readPlaces(s) {
    var res = getJson('https://data.rennesmetropole.fr/api/records/1.0/search/?dataset=export-api-parking-citedia&rows=100');
    if (res == null || !res.records)
        return _('Could not reach the service.');
    return res.records.map(function (r) {
        var pk = r.fields;
        return {id: pk.id, name: pk.key, address: pk.key, latitude: pk.geo[0], longitude: pk.geo[1],
            space_available: pk.free, space_capacity: pk.max, manager: 'Citédia', isClosed: pk.status != 'OUVERT'};
    });
}

// Parking Lyon: car parks with their free spaces in real time, from the Grand Lyon open-data WFS
// service (layer pvo_patrimoine_voirie.pvoparkingtr, GeoJSON); the car parks the user names as
// devices.
var conn_name = 'Parking Lyon';
var conn_shortname = 'LP';
var conn_desc = _('Free spaces of the car parks in Lyon');
var conn_icon = 'lyonparkingconnector';
var conn_kind = 'parking';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: _('Parking Lyon'), fields: [
    {type: 'text', id: 'places', name: _('Car parks'), placeholder: _('Car park names, separated by commas')}
]}]};

function readPlaces(s) {
    var res = getJson('https://download.data.grandlyon.com/wfs/rdata?SERVICE=WFS&VERSION=2.0.0&request=GetFeature'
        + '&typename=pvo_patrimoine_voirie.pvoparkingtr&outputFormat=application/json;%20subtype=geojson');
    if (res == null || !res.features)
        return _('Could not reach the service.');
    return res.features.map(function (f) {
        var pk = f.properties;
        return {id: pk.pkgid, name: pk.nom, address: pk.nom, latitude: f.geometry.coordinates[1], longitude: f.geometry.coordinates[0],
            space_available: pk.places, space_capacity: pk.capacite, isClosed: pk.etat != 'OUVERT'};
    });
}

// Autolib Paris: electric car stations with their cars and free charging slots in real time,
// from the Paris open-data dataset autolib-disponibilite-temps-reel; the stations the user names
// as devices.
var conn_name = 'Autolib Paris';
var conn_shortname = 'PAL';
var conn_desc = _('Autolib stations in Paris');
var conn_icon = 'parisautolibconnector';
var conn_kind = 'cars';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'Autolib\'', fields: [
    {type: 'text', id: 'places', name: _('Stations'), placeholder: _('Station names or numbers, separated by commas')}
]}]};

function readPlaces(s) {
    var res = getJson('https://opendata.paris.fr/api/records/1.0/search/?dataset=autolib-disponibilite-temps-reel&rows=1000');
    if (res == null || !res.records)
        return _('Could not reach the service.');
    return res.records.map(function (r) {
        var st = r.fields;
        return {id: st.id, name: st.public_name, address: st.address + ', ' + st.city, latitude: st.geo_point[0],
            longitude: st.geo_point[1], available: st.cars, available_stands: st.slots, isClosed: st.status != 'ok'};
    });
}

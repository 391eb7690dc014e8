// LE vélo STAR Rennes: bike stations of the STAR open-data real-time dataset
// (vls-stations-etat-tr), the stations the user names as devices.
var conn_name = 'LE vélo STAR Rennes';
var conn_shortname = 'RVS';
var conn_desc = _('Bike sharing stations in Rennes');
var conn_icon = 'rennesvelostarconnector';
var conn_kind = 'bikes';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'LE vélo STAR', fields: [
    {type: 'text', id: 'places', name: _('Stations'), placeholder: _('Station names or numbers, separated by commas')}
]}]};

function readPlaces(s) {
    var res = getJson('https://data.explore.star.fr/api/records/1.0/search/?dataset=vls-stations-etat-tr&rows=1000');
    if (res == null || !res.records)
        return _('Could not reach the service.');
    return res.records.map(function (r) {
        var st = r.fields;
        return {id: st.idstation, name: st.nom, address: st.nom, latitude: st.coordonnees[0], longitude: st.coordonnees[1],
            available: st.nombrevelosdisponibles, available_stands: st.nombreemplacementsdisponibles,
            isClosed: st.etat != 'En fonctionnement'};
    });
}

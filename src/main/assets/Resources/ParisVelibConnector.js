// Velib Paris: bike stations of the Vélib' Métropole open-data GBFS feed, the stations the user
// names as devices.
var conn_name = 'Velib Paris';
var conn_shortname = 'PV';
var conn_desc = _('Bike sharing stations in Paris');
var conn_icon = 'parisvelibconnector';
var conn_kind = 'bikes';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'Vélib\'', fields: [
    {type: 'text', id: 'places', name: _('Stations'), placeholder: _('Station names or numbers, separated by commas')}
]}]};

var GBFS = 'https://velib-metropole-opendata.smoove.pro/opendata/Velib_Metropole/';

function readPlaces(s) {
    return gbfsStations(GBFS + 'station_information.json', GBFS + 'station_status.json');
}

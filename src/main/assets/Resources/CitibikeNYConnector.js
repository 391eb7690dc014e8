// Citibike New York: bike stations of its public GBFS feed, the stations the user names as devices.
var conn_name = 'Citibike New York';
var conn_shortname = 'CBNY';
var conn_desc = _('Bike sharing stations in New York');
var conn_icon = 'citibikenyconnector';
var conn_kind = 'bikes';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'Citi Bike', fields: [
    {type: 'text', id: 'places', name: _('Stations'), placeholder: _('Station names or numbers, separated by commas')}
]}]};

var GBFS = 'https://gbfs.citibikenyc.com/gbfs/en/';

function readPlaces(s) {
    return gbfsStations(GBFS + 'station_information.json', GBFS + 'station_status.json');
}

// Divvy Chicago: bike stations of its public GBFS feed, the stations the user names as devices.
var conn_name = 'Divvy Chicago';
var conn_shortname = 'CD';
var conn_desc = _('Bike sharing stations in Chicago');
var conn_icon = 'chicagodivvyconnector';
var conn_kind = 'bikes';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'Divvy', fields: [
    {type: 'text', id: 'places', name: _('Stations'), placeholder: _('Station names or numbers, separated by commas')}
]}]};

var GBFS = 'https://gbfs.divvybikes.com/gbfs/en/';

function readPlaces(s) {
    return gbfsStations(GBFS + 'station_information.json', GBFS + 'station_status.json');
}

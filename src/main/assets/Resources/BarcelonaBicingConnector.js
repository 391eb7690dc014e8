// Bicing Barcelona: bike stations of its public GBFS feed, the stations the user names as devices.
var conn_name = 'Bicing Barcelona';
var conn_shortname = 'BB';
var conn_desc = _('Bike sharing stations in Barcelona');
var conn_icon = 'barcelonabicingconnector';
var conn_kind = 'bikes';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'Bicing', fields: [
    {type: 'text', id: 'places', name: _('Stations'), placeholder: _('Station names or numbers, separated by commas')}
]}]};

var GBFS = 'https://barcelona-sp.publicbikesystem.net/customer/gbfs/v2/en/';

function readPlaces(s) {
    return gbfsStations(GBFS + 'station_information', GBFS + 'station_status');
}

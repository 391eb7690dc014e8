// Vélo'V Lyon: bike stations of the JCDecaux self-service bikes API (contract "lyon"), with the
// user's API key; the stations the user names as devices.
var conn_name = 'Vélo\'V Lyon';
var conn_shortname = 'LVV';
var conn_desc = _('Bike sharing stations in Lyon');
var conn_icon = 'lyonvelovconnector';
var conn_kind = 'bikes';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'Vélo\'V', fields: [
    {type: 'text', id: 'apikey', name: _('API key'), placeholder: _('Your JCDecaux developer API key')},
    {type: 'text', id: 'places', name: _('Stations'), placeholder: _('Station names or numbers, separated by commas')}
]}]};

function readPlaces(s) {
    var list = getJson('https://api.jcdecaux.com/vls/v1/stations?contract=lyon&apiKey=' + encodeURIComponent(s.apikey));
    if (list == null)
        return _('Could not reach the service.');
    if (!(list instanceof Array))
        return list.error || _('Could not reach the service.');
    return list.map(function (st) {
        return {id: st.number, name: st.name, address: st.address, latitude: st.position.lat, longitude: st.position.lng,
            available: st.available_bikes, available_stands: st.available_bike_stands, isClosed: st.status != 'OPEN'};
    });
}

// Open Charge Map: the charge points around a place, from the Open Charge Map API (v3/poi) with
// the user's API key; each one a device showing its status, and all on a map.
var conn_name = 'Open Charge Map';
var conn_shortname = 'OCM';
var conn_desc = _('Charge points for electric vehicles around you');
var conn_icon = 'openchargemapconnector';
var conn_kind = 'charge';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'Open Charge Map', fields: [
    {type: 'text', id: 'latitude', name: _('Latitude'), placeholder: _('e.g. 48.8566')},
    {type: 'text', id: 'longitude', name: _('Longitude'), placeholder: _('e.g. 2.3522')},
    {type: 'list', id: 'distance', name: _('Distance'), getValues: 'getDistances'},
    {type: 'text', id: 'apikey', name: _('API key'), placeholder: _('Your Open Charge Map API key')}
]}]};

function getDistances(params) {
    return {values: [{id: '2', name: '2 km'}, {id: '5', name: '5 km'}, {id: '10', name: '10 km'}]};
}

function readPlaces(s) {
    var list = getJson('https://api.openchargemap.io/v3/poi/?output=json&maxresults=20&distanceunit=KM&distance='
        + (s.distance || '5') + '&latitude=' + encodeURIComponent(s.latitude) + '&longitude=' + encodeURIComponent(s.longitude)
        + '&key=' + encodeURIComponent(s.apikey));
    if (!(list instanceof Array))
        return _('Could not reach the service.');
    return list.map(function (poi) {
        var a = poi.AddressInfo;
        return {id: poi.ID, name: a.Title, address: a.AddressLine1 + ', ' + a.Town, latitude: a.Latitude, longitude: a.Longitude,
            lastUpdate: poi.DateLastStatusUpdate, isRecentlyVerified: String(poi.IsRecentlyVerified),
            value: (poi.StatusType ? poi.StatusType.Title : '?') + ' (' + poi.NumberOfPoints + ')'};
    });
}

// Air Now: the current air quality index (AQI) of each pollutant measured around a US ZIP code,
// from the AirNow API (aq/observation/zipCode/current) with the user's API key.
var conn_name = 'Air Now';
var conn_shortname = 'AN';
var conn_desc = _('US air quality index from AirNow');
var conn_icon = 'airnowconnector';
var conn_kind = 'data';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'AirNow', fields: [
    {type: 'text', id: 'zipcode', name: _('ZIP code'), placeholder: _('e.g. 20002')},
    {type: 'text', id: 'apikey', name: _('API key'), placeholder: _('Your AirNow API key')}
]}]};

function readPlaces(s) {
    var list = getJson('https://www.airnowapi.org/aq/observation/zipCode/current/?format=application/json&distance=25&zipCode='
        + encodeURIComponent(s.zipcode) + '&API_KEY=' + encodeURIComponent(s.apikey));
    if (!(list instanceof Array))
        return _('Could not reach the service.');
    return list.map(function (obs) {
        return {id: obs.ParameterName, name: obs.ParameterName + ' - ' + obs.ReportingArea,
            value: obs.AQI + ' (' + obs.Category.Name + ')'};
    });
}

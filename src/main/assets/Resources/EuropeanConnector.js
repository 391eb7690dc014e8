// European Environment Agency: the latest hourly measurements of a pollutant at the stations of a
// country, from the EEA's up-to-date air quality files (discomap map/fme/latest/<country>_<pollutant>.csv);
// the stations the user names as devices.
var conn_name = 'European Environment Agency';
var conn_shortname = 'EP';
var conn_desc = _('Air quality data from the European Environment Agency');
var conn_icon = 'europeanconnector';
var conn_kind = 'data';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'EEA', fields: [
    {type: 'text', id: 'country', name: _('Country code'), placeholder: _('e.g. FR')},
    {type: 'list', id: 'pollutant', name: _('Pollutant'), getValues: 'getPollutants'},
    {type: 'text', id: 'places', name: _('Stations'), placeholder: _('Station names or codes, separated by commas')}
]}]};

function getPollutants(params) {
    return {values: ['PM10', 'PM2.5', 'NO2', 'O3', 'SO2'].map(function (pol) { return {id: pol, name: pol}; })};
}

function readPlaces(s) {
    var csv = IH.httpGetSync('https://discomap.eea.europa.eu/map/fme/latest/' + encodeURIComponent(s.country.toUpperCase())
        + '_' + encodeURIComponent(s.pollutant || 'PM10') + '.csv');
    var lines = String(csv).replace(/"/g, '').split(/\r?\n/);
    var head = lines[0].split(',');
    if (head.indexOf('station_code') < 0)
        return _('Could not reach the service.');
    return lines.slice(1).filter(function (l) { return l != ''; }).map(function (l) {
        var cols = l.split(',');
        var row = {};
        head.forEach(function (h, i) { row[h] = cols[i]; });
        return {id: row.station_code, name: row.station_name + ' ' + (s.pollutant || 'PM10'),
            lastUpdate: row.value_datetime_end, value: row.value_numeric + ' ' + row.value_unit};
    });
}

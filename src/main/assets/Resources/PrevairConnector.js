// Prev'Air: the French national air quality forecast maps of a pollutant for today and tomorrow
// (images of www.prevair.org's public data), each one an image device.
var conn_name = 'Prev\'Air';
var conn_shortname = 'PA';
var conn_desc = _('Air quality forecast maps of France');
var conn_icon = 'prevairconnector';
var conn_kind = 'data';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'Prev\'Air', fields: [
    {type: 'list', id: 'pollutant', name: _('Pollutant'), getValues: 'getPollutants'}
]}]};

function getPollutants(params) {
    return {values: [{id: 'indice', name: _('Air quality index')}, {id: 'O3', name: 'O3'}, {id: 'NO2', name: 'NO2'},
        {id: 'PM10', name: 'PM10'}, {id: 'PM25', name: 'PM2.5'}]};
}

function mapUrl(pollutant, day) {
    var d = new Date(new Date().getTime() + day * 86400000);
    var date = d.getFullYear() + ('0' + (d.getMonth() + 1)).slice(-2) + ('0' + d.getDate()).slice(-2);
    return 'https://www.prevair.org/donneesmisadispo/public/PREVAIR.' + (pollutant || 'indice') + '.' + date + '.J' + day + '.png';
}

function readPlaces(s) {
    var img = IH.httpGetSync(mapUrl(s.pollutant, 0));
    if (img == null || String(img).indexOf('PNG') != 1)
        return _('Could not reach the service.');
    return [{id: 'J0', name: _('Today'), cls: 'DevOpenDataImage', path: mapUrl(s.pollutant, 0)},
        {id: 'J1', name: _('Tomorrow'), cls: 'DevOpenDataImage', path: mapUrl(s.pollutant, 1)}];
}

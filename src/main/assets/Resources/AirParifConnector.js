// Air Parif: the air quality index forecast of a town of the Paris region for today and
// tomorrow, from the Airparif API (indices/prevision/commune, X-Api-Key header) with the user's
// API key, and Airparif's web page.
var conn_name = 'Air Parif';
var conn_shortname = 'AP';
var conn_desc = _('Air quality in the Paris region');
var conn_icon = 'airparifconnector';
var conn_kind = 'data';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'Airparif', fields: [
    {type: 'text', id: 'insee', name: _('INSEE code of the town'), placeholder: _('e.g. 75056 for Paris')},
    {type: 'text', id: 'apikey', name: _('API key'), placeholder: _('Your Airparif API key')}
]}]};

function readPlaces(s) {
    var res = getJson('https://api.airparif.fr/indices/prevision/commune?insee=' + encodeURIComponent(s.insee),
        {'X-Api-Key': s.apikey});
    if (res == null || !(res[s.insee] instanceof Array))
        return _('Could not reach the service.');
    var names = [_('Today'), _('Tomorrow')];
    var places = res[s.insee].slice(0, 2).map(function (day, i) {
        return {id: 'day' + i, name: names[i], date: day.date, value: day.indice};
    });
    places.push({id: 'web', name: 'Airparif', cls: 'DevOpenDataWeb', url: 'https://www.airparif.fr/'});
    return places;
}

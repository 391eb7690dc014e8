// Weather: current weather, hourly (3-hour steps) and daily forecasts of a city from the
// OpenWeatherMap API (api.openweathermap.org/data/2.5: weather, forecast, forecast/daily),
// with the user's API key. One DevWeather device.
var conn_name = 'Weather';
var conn_shortname = 'WE';
var conn_desc = _('Current weather and forecasts of a city');
var conn_icon = 'weatherconnector';
var conn_kind = 'data';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: _('Weather'), fields: [
    {type: 'text', id: 'city', name: _('City'), placeholder: _('e.g. Paris,FR')},
    {type: 'text', id: 'apikey', name: _('API key'), placeholder: _('Your OpenWeatherMap API key')},
    {type: 'list', id: 'units', name: _('Units'), getValues: 'getUnits'}
], description: _('Get a free API key on openweathermap.org')}]};

var OWM = 'https://api.openweathermap.org/data/2.5/';

function getUnits(params) {
    return {values: [{id: 'metric', name: _('Metric (°C)')}, {id: 'imperial', name: _('Imperial (°F)')}]};
}

function readPlaces(s) {
    var query = '?q=' + encodeURIComponent(s.city) + '&units=' + (s.units || 'metric') + '&lang=' + IH.getLanguage()
        + '&appid=' + encodeURIComponent(s.apikey);
    var current = getJson(OWM + 'weather' + query, null, true);
    if (current == null)
        return _('Could not reach the service.');
    if (current.cod != '200')
        return current.message || _('Could not reach the service.');
    var hours = getJson(OWM + 'forecast' + query, null, true);
    var days = getJson(OWM + 'forecast/daily' + query + '&cnt=7', null, true);
    return [{id: 'weather', name: current.name, cls: 'DevWeather', units: s.units || 'metric',
        current: current, hours: hours && hours.list ? hours.list : [], days: days && days.list ? days.list : []}];
}

function showPlace(id, pl) {
    IH.device_setWeatherUnits(id, pl.units);
    IH.device_setCurrentWeather(id, pl.current);
    IH.device_setHourForecast(id, pl.hours);
    IH.device_setDayForecast(id, pl.days);
}

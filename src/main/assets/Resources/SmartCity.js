// Shared part of the smart-city connector scripts (weather, air quality, bike stations, car
// parks, car stations, charge points), loaded after a service's script through its
// conn_additionalFiles. A service script gives:
//   conn_name, conn_shortname, conn_desc, conn_icon;
//   conn_configuration with one "standard" step whose fields are the service's settings
//     (text and password fields must be filled unless marked optional);
//   conn_kind: "bikes", "cars", "parking", "charge" or "data" (see KINDS);
//   readPlaces(settings): the service's places (stations, car parks, readings...) as a list of
//     objects {id, name, ...}, or an error text for the user. A place's other plain fields
//     become its device's parameters and, with a map, its marker's data;
//   optionally showPlace(devId, place) to set the values of its own kind of device.
// This file adds the checking step and the settings screen, and makes the devices.

var KINDS = {
    bikes: {map: 'DevMapBikeStations', dev: 'DevBikeStation', value: 'available'},
    cars: {map: 'DevMapStations', dev: 'DevStation', value: 'available'},
    parking: {map: 'DevMapParking', dev: 'DevParking', value: 'space_available'},
    charge: {map: 'DevMapChargeStations', dev: 'DevGenericData', value: 'value'},
    data: {map: null, dev: 'DevGenericData', value: 'value'}
};
var GROUP = 'G';

// Texts of this file, by language (keys are the English texts; a text with a value to put in
// needs its entry in every language)
var SMARTCITY_TEXTS = {
    en: {'Please fill in: %{name}': 'Please fill in: %{name}'},
    fr: {
        'Checking...': 'Vérification...',
        'Please fill in: %{name}': 'Veuillez renseigner : %{name}',
        'Could not reach the service.': 'Le service ne répond pas.',
        'Nothing matches your choice.': 'Rien ne correspond à votre choix.',
        'Configuration': 'Configuration',
        'Map': 'Carte'
    }
};
p.extend(SMARTCITY_TEXTS[IH.getLanguage()] || SMARTCITY_TEXTS.en);

conn_configuration.steps.push({type: 'progress', title: _('Checking...'), handler: 'checkSettings'});
conn_configuration.editStep = {fields: [{type: 'wizard', name: _('Configuration')}].concat(
    conn_configuration.steps[0].fields.filter(function (f) { return f.type == 'list' || f.type == 'switch'; }))};

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return '300 s';
}

function deleteConnector() {
    // Nothing is kept outside the connector's own settings
}

// Reads a JSON answer; numbers become texts when asked (the weather screens read texts).
function getJson(url, headers, numbersAsText) {
    var txt = IH.httpGetSync(url, headers || null);
    try {
        return JSON.parse(String(txt), function (k, v) { return numbersAsText && typeof v == 'number' ? String(v) : v; });
    } catch (e) {
        return null;
    }
}

// Bike stations of a GBFS feed (station_information joined with station_status).
function gbfsStations(infoUrl, statusUrl) {
    var info = getJson(infoUrl);
    var status = getJson(statusUrl);
    if (info == null || status == null || !info.data || !status.data)
        return _('Could not reach the service.');
    var byId = {};
    status.data.stations.forEach(function (st) { byId[st.station_id] = st; });
    return info.data.stations.filter(function (st) { return byId[st.station_id]; }).map(function (st) {
        var cur = byId[st.station_id];
        return {id: st.station_id, name: st.name, address: st.address || st.name, latitude: st.lat, longitude: st.lon,
            available: cur.num_bikes_available, available_stands: cur.num_docks_available, isClosed: !cur.is_renting};
    });
}

function fields() {
    return conn_configuration.steps[0].fields.filter(function (f) { return f.id; });
}

function settings() {
    var s = {};
    fields().forEach(function (f) { s[f.id] = String(IH.getSetting_Str(f.id) || ''); });
    return s;
}

// The places whose device the user asked for: all, or those named in the "places" field.
function chosen(places, s) {
    if (s.places == null)
        return places;
    var words = s.places.toLowerCase().split(',').map(function (w) { return w.trim(); })
        .filter(function (w) { return w != ''; });
    return places.filter(function (pl) {
        return words.some(function (w) { return String(pl.id).toLowerCase() == w || pl.name.toLowerCase().indexOf(w) >= 0; });
    });
}

// Wizard step: checks the fields and that the service answers with something to show.
function checkSettings(params) {
    var s = {};
    var f = fields();
    for (var i = 0; i < f.length; i++) {
        s[f[i].id] = params[f[i].id] == null ? '' : String(params[f[i].id]).trim();
        if (s[f[i].id] == '' && (f[i].type == 'text' || f[i].type == 'password') && !f[i].optional)
            return {status: 'error', message: p.t('Please fill in: %{name}', {name: f[i].name})};
    }
    var places = readPlaces(s);
    if (typeof places == 'string')
        return {status: 'error', message: places};
    if (chosen(places, s).length == 0)
        return {status: 'error', message: _('Nothing matches your choice.')};
    return {status: 'success', message: '', payload: {
        uniqueId: params.uniqueId ? String(params.uniqueId) : String(new Date().getTime()),
        pref_systemname: params.pref_systemname ? String(params.pref_systemname) : conn_name}};
}

function getDevices(force) {
    var s = settings();
    var places = readPlaces(s);
    if (typeof places == 'string') {
        IH.ih_log(places);
        IH.toast((IH.getSetting_Str('pref_systemname') || conn_name) + ' : ' + places, true);
        return;
    }
    var kind = KINDS[conn_kind];
    IH.addGroup(IH.getSetting_Str('pref_systemname') || conn_name, GROUP);
    if (kind.map)
        IH.addDevice(kind.map, _('Map'), 'map', GROUP);
    chosen(places, s).forEach(function (pl) {
        IH.addDevice(pl.cls || kind.dev, pl.name, 'p_' + pl.id, GROUP);
    });
    show(places, s);
}

function refreshDevices() {
    var s = settings();
    var places = readPlaces(s);
    if (typeof places == 'string')
        IH.ih_log(places);
    else
        show(places, s);
}

function show(places, s) {
    var kind = KINDS[conn_kind];
    if (kind.map) {
        var data = {};
        places.forEach(function (pl) { data[pl.id] = pl; });
        IH.setDeviceParam('map', 'data', JSON.stringify(data));
    }
    chosen(places, s).forEach(function (pl) {
        var id = 'p_' + pl.id;
        for (var k in pl) {
            if (k != 'id' && pl[k] != null && typeof pl[k] != 'object')
                IH.setDeviceParam(id, k, String(pl[k]));
        }
        if (typeof showPlace == 'function')
            showPlace(id, pl);
        else if (pl.url)
            IH.setURL(id, pl.url);
        else if (pl.path)
            IH.setPath(id, pl.path, pl.headers || null);
        else
            IH.setStringDataValue(id, String(pl[kind.value]));
    });
}

// Vélo Bleu Nice: bike stations of the Vélo Bleu map feed (its "stand" list), the stations the
// user names as devices.
var conn_name = 'Vélo Bleu Nice';
var conn_shortname = 'NVB';
var conn_desc = _('Bike sharing stations in Nice');
var conn_icon = 'nicevelobleuconnector';
var conn_kind = 'bikes';
var conn_additionalFiles = ['SmartCity'];
var conn_configuration = {steps: [{type: 'standard', title: 'Vélo Bleu', fields: [
    {type: 'text', id: 'places', name: _('Stations'), placeholder: _('Station names or numbers, separated by commas')}
]}]};

function readPlaces(s) {
    var res = getJson('https://www.velobleu.org/cartoV2/libProxyCarto.asp');
    if (res == null || !res.stand)
        return _('Could not reach the service.');
    return res.stand.map(function (st) {
        return {id: st.id, name: st.name, address: st.wcom, latitude: st.lat, longitude: st.lng,
            available: st.ab, available_stands: st.ap, isClosed: st.disp != 1};
    });
}

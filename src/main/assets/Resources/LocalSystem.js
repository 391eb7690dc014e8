// Shared part of the scripts of the systems on the home network (boxes, bridges, speakers,
// lights), loaded after a system's script through its conn_additionalFiles. A system's script
// gives conn_name, conn_shortname, conn_desc, conn_icon, conn_port (the port used when the
// address has none) and conn_configuration with its steps (text and password fields must be
// filled unless marked optional), and checkSystem(settings, wizard parameters): an error text
// for the user, or an object of settings to keep (at least "name", the system's name).
// This file adds the checking step, the settings screen and the helpers below, and what a
// system's script may leave out: nothing to set up or clean up, a refresh every 10 s.

if (IH.getLanguage() == 'fr') {
    p.extend({
        'Checking...': 'Vérification...',
        'Please fill in: %{name}': 'Veuillez renseigner : %{name}',
        'The system does not answer at this address.': 'Le système ne répond pas à cette adresse.',
        'Configuration': 'Configuration',
        'Address': 'Adresse'
    });
}

conn_configuration.steps.push({type: 'progress', title: _('Checking...'), handler: 'checkSettings'});
conn_configuration.editStep = {fields: [{type: 'wizard', name: _('Configuration')}]};

this.initConnector = this.initConnector || function (uniqueId, init) {};
this.deleteConnector = this.deleteConnector || function () {};
this.getRefreshRate = this.getRefreshRate || function () { return '10 s'; };

// A text with its %{values} in the user's language (polyglot leaves a text it has no
// translation for as it is, values not put in, unless the text is also given as "_")
function tr(text, values) {
    values._ = text;
    return p.t(text, values);
}

var NO_ANSWER = _('The system does not answer at this address.');

function fields() {
    var res = [];
    conn_configuration.steps.forEach(function (st) {
        (st.fields || []).forEach(function (f) { if (f.id) res.push(f); });
    });
    return res;
}

function setting(key) {
    var v = IH.getSetting_Str(key);
    return v == null ? '' : String(v);
}

// "host" or "host:port" of the system, with its default port
function address(s) {
    var ip = s ? s.ip : setting('ip');
    return ip.indexOf(':') < 0 && conn_port ? ip + ':' + conn_port : ip;
}

// Wizard step: checks the fields and that the system answers.
function checkSettings(params) {
    var s = {};
    var f = fields();
    for (var i = 0; i < f.length; i++) {
        s[f[i].id] = params[f[i].id] == null ? '' : String(params[f[i].id]).trim();
        if (s[f[i].id] == '' && (f[i].type == 'text' || f[i].type == 'password') && !f[i].optional)
            return {status: 'error', message: tr('Please fill in: %{name}', {name: f[i].name})};
    }
    var res = checkSystem(s, params);
    if (res == null || typeof res == 'string')
        return {status: 'error', message: res || NO_ANSWER};
    var payload = {uniqueId: params.uniqueId ? String(params.uniqueId) : String(new Date().getTime()),
        pref_systemname: params.pref_systemname ? String(params.pref_systemname) : String(res.name || conn_name)};
    for (var k in s)
        payload[k] = s[k];
    for (k in res)
        if (k != 'name')
            payload[k] = String(res[k]);
    return {status: 'success', message: '', payload: payload};
}

function parse(txt) {
    try {
        return txt == null || String(txt) == '' ? null : JSON.parse(String(txt));
    } catch (e) {
        return null;
    }
}

function getJson(url, headers) {
    return parse(IH.httpGetSync(url, headers || null));
}

function postJson(url, body, headers) {
    var h = headers || {};
    h['Content-Type'] = 'application/json';
    return parse(IH.httpPostHeadRawSync(url, typeof body == 'string' ? body : JSON.stringify(body), h));
}

function putJson(url, body, headers) {
    var h = headers || {};
    h['Content-Type'] = 'application/json';
    return parse(IH.httpPutHeadSync(url, JSON.stringify(body), h));
}

// An XML answer as an object (see IH.xml2json): {rootName: {attribute, child, content...}}
function getXml(url) {
    var txt = IH.httpGetSync(url);
    return txt == null ? null : parse(IH.xml2json(String(txt)));
}

function list(v) {
    return v == null ? [] : (Array.isArray(v) ? v : [v]);
}

function addGroup() {
    IH.addGroup(setting('pref_systemname') || conn_name, 'G');
    return 'G';
}

// "rrggbb" (or "aarrggbb") to hue (0-360), saturation and value (0-1)
function toHsv(hex) {
    var n = parseInt(String(hex).slice(-6), 16);
    var r = (n >> 16 & 255) / 255, g = (n >> 8 & 255) / 255, b = (n & 255) / 255;
    var max = Math.max(r, g, b), d = max - Math.min(r, g, b);
    var h = d == 0 ? 0 : max == r ? ((g - b) / d + 6) % 6 : max == g ? (b - r) / d + 2 : (r - g) / d + 4;
    return {h: h * 60, s: max == 0 ? 0 : d / max, v: max};
}

// hue (0-360), saturation and value (0-1) to "rrggbb"
function toRgb(h, s, v) {
    var f = function (k) {
        var x = (k + h / 60) % 6;
        return Math.round(255 * (v - v * s * Math.max(0, Math.min(x, 4 - x, 1))));
    };
    return [f(5), f(3), f(1)].map(function (c) { return ('0' + c.toString(16)).slice(-2); }).join('');
}

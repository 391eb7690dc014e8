// Shared by the Zipabox scripts (loaded through their conn_additionalFiles): the Zipato cloud's sign-in
// (init gives a session and a nonce, login takes sha1(nonce + sha1(password))) and the box's selection,
// under each script's BASE (API root) and BOXES (the boxes' list and select path); the wizard's steps.

var conn_configuration = {
    steps: [
        {type: "standard", title: _("Your Zipato account"), fields: [
            {type: "text", id: "username", name: _("E-mail"), placeholder: "name@example.com"},
            {type: "password", id: "password", name: _("Password"), placeholder: _("Password")}]},
        {type: "progress", title: _("Signing in..."), handler: "signIn"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

var session = null;

function zipatoRequest(method, path, body, sid) {
    var h = {"Cookie": "JSESSIONID=" + sid, "Content-Type": "application/json"};
    return parseJson(method == "GET" ? IH.httpGetSync(BASE + path, h) : IH.httpPutHeadSync(BASE + path, body, h));
}

// A session on the account with its box selected (the first box when serial is null), or null
function zipatoLogin(username, password, serial) {
    var init = parseJson(IH.httpGetSync(BASE + "user/init"));
    if (!init.success) return null;
    var ok = zipatoRequest("GET", "user/login?username=" + encodeURIComponent("" + username) + "&token="
        + IH.sha1(init.nonce + IH.sha1("" + password)), null, init.jsessionid);
    if (!ok.success) return null;
    if (serial == null) {
        var boxes = zipatoRequest("GET", BOXES + "list", null, init.jsessionid);
        if (!boxes.length) return null;
        serial = boxes[0].serial;
    }
    var box = zipatoRequest("GET", BOXES + "select?serial=" + encodeURIComponent("" + serial), null, init.jsessionid);
    return box.serial ? {id: init.jsessionid, serial: box.serial, name: box.name} : null;
}

function signIn(params) {
    var s = zipatoLogin(params.username, params.password, null);
    if (!s) return {status: "error", message: _("Wrong e-mail or password")};
    return {status: "success", message: "", payload: {uniqueId: s.serial, serial: s.serial, pref_systemname: "Zipabox " + s.name}};
}

// A request in the account's session, signing in again when the session has ended
function api(method, path, body) {
    for (var i = 0; i < 2; i++) {
        if (session == null)
            session = zipatoLogin(IH.getSetting_Str("username"), IH.getSetting_Str("password"), IH.getSetting_Str("serial"));
        if (session == null) return {};
        var r = zipatoRequest(method, path, body, session.id);
        if (r.success !== false) return r;
        session = null;
    }
    return {};
}

function initConnector(uniqueId, init) {
}

function getRefreshRate() {
    return "30 s";
}

function deleteConnector() {
}

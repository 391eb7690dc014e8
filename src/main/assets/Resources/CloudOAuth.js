// Shared by the scripts of systems reached through a cloud account (loaded through their conn_additionalFiles).

// The answer of a request as an object ({} when there is none)
function parseJson(r) {
    return r == null || r == "" ? {} : JSON.parse("" + r);
}

// New tokens for the refresh token kept in the settings; the client's credentials go in the body, or as HTTP Basic when basic
function refreshOAuthToken(tokenUri, clientId, clientSecret, basic) {
    var form = {grant_type: "refresh_token", refresh_token: "" + IH.getSetting_Str("refresh_token")};
    var headers = {"Content-Type": "application/x-www-form-urlencoded"};
    if (basic)
        headers["Authorization"] = "Basic " + IH.encodeBase64(clientId + ":" + clientSecret);
    else {
        form.client_id = clientId;
        form.client_secret = clientSecret;
    }
    var t = parseJson(IH.httpPostHeadSync(tokenUri, form, headers));
    if (!t.access_token) return false;
    IH.setSetting_Str("access_token", t.access_token);
    if (t.refresh_token) IH.setSetting_Str("refresh_token", t.refresh_token);
    return true;
}

// Shared by the scripts of systems reached through a cloud account (loaded through their conn_additionalFiles),
// with each script's TOKEN_URI, CLIENT_ID, CLIENT_SECRET, TOKEN_BASIC (the client's credentials as HTTP Basic)
// and tokenEnded(answer), which tells an answer saying that the access token has ended.

// The answer of a request as an object ({} when there is none)
function parseJson(r) {
    return r == null || r == "" ? {} : JSON.parse("" + r);
}

// A GET request with an access token
function bearerGet(url, token) {
    return parseJson(IH.httpGetSync(url, {"Authorization": "Bearer " + token, "Accept": "application/json"}));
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

// A request with the account's access token (JSON body when given), made again with new tokens when it has ended
function oauthRequest(method, url, body) {
    for (var i = 0; i < 2; i++) {
        var h = {"Authorization": "Bearer " + IH.getSetting_Str("access_token"), "Content-Type": "application/json", "Accept": "application/json"};
        var b = body ? JSON.stringify(body) : "";
        var r = parseJson(method == "GET" ? IH.httpGetSync(url, h) : method == "PUT" ? IH.httpPutHeadSync(url, b, h) : IH.httpPostHeadRawSync(url, b, h));
        if (i > 0 || !tokenEnded(r) || !refreshOAuthToken(TOKEN_URI, CLIENT_ID, CLIENT_SECRET, TOKEN_BASIC)) return r;
    }
}

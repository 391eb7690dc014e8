// Xee V3: the cars of a Xee account (position, fuel, odometer), through the Xee API v3 (OAuth 2).
var conn_name = "Xee V3 (Deprecated)";
var conn_shortname = "XEE";
var conn_desc = _("The cars of your Xee account");
var conn_icon = "xeeconnector";
var conn_additionalFiles = ["CloudOAuth", "XeeCars"];

var API = "https://cloud.xee.com/v3";
var CLIENT_ID = "" + IH.internalParam("xee_client_id");
var CLIENT_SECRET = "" + IH.internalParam("xee_client_secret");
var TOKEN_URI = API + "/auth/access_token";
var TOKEN_BASIC = true;
var CARS = "/users/me/cars";
var CARS_STATUS = "/cars/";

var conn_configuration = {
    steps: [
        {type: "oauth2", title: _("Sign in to your Xee account"), oauth2: {
            client_id: CLIENT_ID, client_secret: CLIENT_SECRET,
            authorize_uri: API + "/auth/auth", token_uri: TOKEN_URI,
            redirect_uri: "" + IH.internalParam("oauth_redirect_uri")}},
        {type: "progress", title: _("Reading your account..."), handler: "checkAccount"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

// An answer telling that the access token has ended
function tokenEnded(r) {
    return r.length > 0 && r[0].type == "AUTHENTICATION_ERROR";
}

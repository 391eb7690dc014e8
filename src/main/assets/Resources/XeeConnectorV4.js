// Xee V4: the vehicles of a Xee account (position, fuel, odometer), through the Xee API v4 (OAuth 2).
var conn_name = "Xee V4";
var conn_shortname = "XEEV4";
var conn_desc = _("The vehicles of your Xee account");
var conn_icon = "xeeconnector";
var conn_additionalFiles = ["CloudOAuth", "XeeCars"];

var API = "https://api.xee.com/v4";
var CLIENT_ID = "" + IH.internalParam("xeev4_client_id");
var CLIENT_SECRET = "" + IH.internalParam("xeev4_client_secret");
var TOKEN_URI = API + "/oauth/token";
var TOKEN_BASIC = true;
var CARS = "/users/me/vehicles";
var CARS_STATUS = "/vehicles/";

var conn_configuration = {
    steps: [
        {type: "oauth2", title: _("Sign in to your Xee account"), oauth2: {
            client_id: CLIENT_ID, client_secret: CLIENT_SECRET,
            authorize_uri: API + "/oauth/authorize", token_uri: TOKEN_URI,
            redirect_uri: "" + IH.internalParam("oauth_redirect_uri")}},
        {type: "progress", title: _("Reading your account..."), handler: "checkAccount"}
    ],
    editStep: {fields: [{type: "wizard", name: _("Sign in again")}, {type: "delete", name: _("Delete this system")}]}
};

// An answer telling that the access token has ended
function tokenEnded(r) {
    return r.error == "invalid_token";
}

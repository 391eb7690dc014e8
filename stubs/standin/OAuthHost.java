/*
 * Stand-in host: what the stand-ins of the OAuth 2 cloud services share. Its authorize page is the
 * user signed in who allows the app: it sends the browser back to the redirect URI with a code.
 * Its token endpoint gives tokens for that code or for a refresh token, to the known client only
 * (HTTP Basic or the body's client_id/client_secret). API requests carry the access token
 * ("Authorization: Bearer" or an access_token parameter).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class OAuthHost extends StandInHandler {

	final String clientId;
	final String clientSecret;
	private final Set<String> codes = new HashSet<String>();
	private final Set<String> accessTokens = new HashSet<String>();
	private final Set<String> refreshTokens = new HashSet<String>();
	private int next = 1;

	protected OAuthHost(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	/**
	 * Answers the authorize page and the token endpoint at their paths, and a request without a
	 * good access token with the status and JSON body given: true when it has answered.
	 */
	protected boolean answered(HttpExchange ex, String authorizePath, String tokenPath, int status, String refusal)
			throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals(authorizePath))
			authorize(ex);
		else if (path.equals(tokenPath))
			token(ex);
		else if (!authorized(ex))
			reply(ex, status, "application/json", refusal);
		else
			return false;
		return true;
	}

	/** The authorize page: back to the redirect URI with a code (and the state given). */
	protected synchronized void authorize(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String redirect = p.get("redirect_uri");
		if (!clientId.equals(p.get("client_id")) || redirect == null) {
			reply(ex, 400, "text/plain", "unknown client");
			return;
		}
		String code = "code-" + next++;
		codes.add(code);
		String state = p.get("state") == null ? "" : "&state=" + p.get("state");
		ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + state);
		reply(ex, 302, "text/html", "");
	}

	/** The token endpoint: new tokens for a code or a refresh token, given to the client. */
	protected synchronized void token(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		boolean client = (clientId.equals(p.get("client_id")) && clientSecret.equals(p.get("client_secret")))
				|| basic(clientId, clientSecret).equals(auth);
		String grant = p.get("grant_type");
		boolean granted = "authorization_code".equals(grant) ? codes.remove(p.get("code"))
				: "refresh_token".equals(grant) && refreshTokens.remove(p.get("refresh_token"));
		if (!client || !granted) {
			reply(ex, client ? 400 : 401, "application/json", "{\"error\":\"" + (client ? "invalid_grant" : "invalid_client") + "\"}");
			return;
		}
		replyJson(ex, issue());
	}

	/** New tokens, as a token endpoint gives them. */
	protected synchronized Map<String, Object> issue() {
		String access = "access-" + next;
		String refresh = "refresh-" + next++;
		accessTokens.add(access);
		refreshTokens.add(refresh);
		return map("access_token", access, "refresh_token", refresh, "expires_in", 3600, "token_type", "Bearer");
	}

	/** The access token of the request is one that was given. */
	protected synchronized boolean authorized(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : params(ex).get("access_token");
		return token != null && accessTokens.contains(token);
	}

	/** Ends the access tokens given (they expire): the refresh tokens stay good. */
	public synchronized void expireTokens() {
		accessTokens.clear();
	}

	static String basic(String user, String password) {
		return "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
	}
}

/*
 * Wraps an Apache DefaultHttpClient set up with a shared connect and read timeout, optional cookie
 * storage and optional Basic credentials. It offers GET and POST helpers that return the
 * HttpResponse or its body as a UTF-8 string. All constructors funnel into one that builds the
 * client and, when asked, a cookie store attached to localContext, which every execute call passes
 * along. Two static helpers use HttpURLConnection instead, posting a form and writing the reply to
 * a file or returning it as text. Checked exceptions are rethrown unchanged through sneakyThrow,
 * so callers see them without any declaration.
 */
package com.galnono.common.common;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import com.galnono.common.IHUtils;

public class IHHttpClient {
	private static final String TAG = "IH_" + IHHttpClient.class.getSimpleName();
	
	private CookieStore cookieStore = null;
	private HttpContext localContext = null;
	
	private DefaultHttpClient httpClient = null;
	
	private Context ctx = null;
	private String cookiePrefix = "";
	
	/**
	 * When true, execute adds an Authorization header to the first request instead of waiting for
	 * a 401 challenge.
	 */
	private boolean preemtiveBasicAuth = false;

	/**
	 * The shorter constructors default to the plain client, no redirect following, no cookies and
	 * no Context.
	 */
	public IHHttpClient(int timeoutMs) {
		this(timeoutMs, false, true);
	}

	public IHHttpClient(int timeoutMs, boolean storeCookies) {
		this(timeoutMs, storeCookies, true);
	}

	public IHHttpClient(int timeoutMs, boolean storeCookies, Context ctx, String cookiePrx) {
		this(timeoutMs, storeCookies, true, ctx, cookiePrx);
	}

	public IHHttpClient(int timeoutMs, boolean storeCookies, boolean plainImpl) {
		this(timeoutMs, storeCookies, plainImpl, null, null);
	}

	public IHHttpClient(int timeoutMs, boolean storeCookies, boolean plainImpl, Context ctx, String cookiePrx) {
		this(timeoutMs, storeCookies, plainImpl, false, ctx, cookiePrx);
	}
	/**
	 * timeoutMs serves both as the connect timeout and as the socket read timeout. With plainImpl
	 * false, the client gets HTTP/1.1, a UTF-8 content charset and a thread-safe connection
	 * manager for http on port 80 and https on port 443. If that setup throws, a default client
	 * with the same params is used.
	 */
	public IHHttpClient(int timeoutMs, boolean storeCookies, boolean plainImpl, boolean followRedirects, Context ctx, String cookiePrx) {
		this.ctx = ctx;
		if (cookiePrx != null)
			cookiePrefix = cookiePrx;
		
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMs);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);

		//Set whether redirections are followed
		httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, followRedirects);
	     
		if (!plainImpl) {
			try {
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
				
	            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
	            HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);

	            SchemeRegistry registry = new SchemeRegistry();
	            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	            registry.register(new Scheme("https", sf, 443));

	            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);

	            httpClient = new DefaultHttpClient(ccm, httpParams);
			} catch (Exception e) {
				e.printStackTrace();
				// Fall back to a default client
				httpClient = new DefaultHttpClient(httpParams);
			}
		} else {
			httpClient = new DefaultHttpClient(httpParams);
		}
		
		if (storeCookies) {
			createCookieStore();
		}
	}

	/**
	 * Uses a PersistentCookieStore built from ctx and cookiePrefix when a Context was given, and
	 * an in-memory BasicCookieStore otherwise. Cookies take effect only because the store is set
	 * on localContext, which execute hands to the client.
	 */
	private void createCookieStore() {
		if (ctx != null) {
			cookieStore = new PersistentCookieStore(this.ctx, cookiePrefix);
		} else {
			cookieStore = new BasicCookieStore();
		}
		if (localContext == null) {
			localContext = new BasicHttpContext();
		}
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	/**
	 * Posts nameValuePairs form-encoded and streams the response body into target in 1024-byte
	 * chunks. It returns true on success and throws on any error, so it never returns false. The
	 * connection is disconnected in every case.
	 */
	public static boolean executeRawPostForFile(String url, List<NameValuePair> nameValuePairs, File target) {
		HttpURLConnection connection = null;

		try {
			IHUtils.logDebug(TAG, "ExecHTTPRaw : " + url);

			URL rawURL = new URL(url);
			connection = (HttpURLConnection) rawURL.openConnection();

			//Create form parameters
			String urlParameters = EntityUtils.toString(new UrlEncodedFormEntity(nameValuePairs));
			
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			//Send request
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			//Get Response   
			FileOutputStream writer = new FileOutputStream(target);
			InputStream is = null;
			try {
				is = connection.getInputStream();
				int bytesRead = 0;
				byte[] buffer = new byte[1024];
				while ((bytesRead = is.read(buffer)) != -1) {
					writer.write(buffer, 0, bytesRead);
				}
			} finally {
				writer.close();
				if (is != null) {
					is.close();
				}
			}
			return true;
		} catch (Exception e) {
			throw sneakyThrow(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Sends the same form POST as executeRawPostForFile but returns the body as text.
	 */
	public static String executeRawPostForResult(String url, List<NameValuePair> nameValuePairs) {
		HttpURLConnection connection = null;
		try {
			URL rawURL = new URL(url);
			connection = (HttpURLConnection) rawURL.openConnection();

			//Create form parameters
			String urlParameters = EntityUtils.toString(new UrlEncodedFormEntity(nameValuePairs));
			
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			//Send request
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			//Get Response   
			InputStream is = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is)); 
			StringBuffer response = new StringBuffer(); 
			String line;
			// readLine drops line endings, so a body of "a\nb" comes back as "ab".
			while((line = rd.readLine()) != null) {
				response.append(line);
			}
			rd.close();
			return response.toString();
		} catch (Exception e) {
			throw sneakyThrow(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Shuts down the connection manager and its connections; an exception here is only logged.
	 */
	public void close() {
		try {
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			IHUtils.logDebug(TAG, "Could not shutdown connection manager");
		}
	}
    
	public HttpResponse execute(String request) {
		return execute(new HttpGet(request));
	}

	public HttpResponse execute(HttpUriRequest request) {
		// AuthScope(null, -1) matches any host and port, which is the same scope setCredentials
		// uses.
		Credentials creds = getCredentialsProvider().getCredentials(new AuthScope(null, -1));
		
		HttpResponse response = null;
		try {
			// Preemptive Basic auth: user "u" with password "p" gives the header "Basic dTpw", the
			// base64 of "u:p" without line breaks.
			if (preemtiveBasicAuth && creds != null) {
				String cred = creds.getUserPrincipal().getName() + ":" + creds.getPassword();
				request.addHeader("Authorization", "Basic " + Base64.encodeToString(cred.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			
			IHUtils.logDebug(TAG, "ExecHTTP : " + request.getURI().toString());

			if (localContext != null) { // Try with local context if any
				response = httpClient.execute(request, localContext);
			} else {
				response = httpClient.execute(request);
			}
			
			// If there's a redirect with TEMPORARY_REDIRECT code
			if (response != null && response.getStatusLine() != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT) {
				String location = response.getFirstHeader("Location").getValue();

				//Redirect to the new Uri
				HttpRequestBase redirect = (HttpRequestBase)request;
				redirect.setURI(URI.create(location));
				
				// Repeat the request
				if (localContext != null) {
					response = httpClient.execute(redirect, localContext);
				} else {
					response = httpClient.execute(redirect);
				}
			}
		} catch (Exception e2) {
			throw sneakyThrow(e2);
		}
		return response;
	}

	/**
	 * Runs a GET and decodes the whole entity as UTF-8.
	 */
	public String executeForResponse(String request) {
		String json_string = "";
		try {
			HttpResponse response = execute(request);
			json_string = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
		return json_string;
	}
	
	/**
	 * Returns "" when the response has no entity.
	 */
	public String executeForResponse(HttpUriRequest request) {
		String json_string = "";
		try {
			HttpResponse response = execute(request);
			if (response.getEntity() != null) {
				json_string = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
		return json_string;
	}
	
	/**
	 * With a null or empty list, the POST is sent without a body.
	 */
	public String executePostForResponse(String uri, List<NameValuePair> nameValuePairs) {
		HttpPost post = new HttpPost(uri);
		if (nameValuePairs != null && nameValuePairs.size() > 0) {
			try {
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}
		return executeForResponse(post);
	}
	
	public String executePostForResponse(String uri, HttpEntity entity) {
		HttpPost post = new HttpPost(uri);
		if (entity != null) {
			post.setEntity(entity);
		}
		return executeForResponse(post);
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public final CredentialsProvider getCredentialsProvider() {
		return httpClient.getCredentialsProvider();
	}

	/**
	 * The credentials apply to any host and port. They are used when the server sends a challenge,
	 * or up front when preemptive auth is on.
	 */
	public void setCredentials(String user, String pass) {
		getCredentialsProvider().setCredentials(
				new AuthScope(null, -1), 
				new UsernamePasswordCredentials(user, pass)
				);
	}
	
	public void setCredentialsFromUrl(String url) {
    	Uri initUri = Uri.parse(url);
		String encodedUserInfo = initUri.getEncodedUserInfo();
		
		if (encodedUserInfo != null) {
			String[] split = encodedUserInfo.split(":");
			if (split.length >= 2) {
				try {
					setCredentials(URLDecoder.decode(split[0], "UTF-8"), URLDecoder.decode(split[1], "UTF-8"));
				} catch (Exception e) {
					IHUtils.logErrorMessage(TAG, "Error setting request credentials");
				}
			}
		}
	}

	public void setPreemtiveBasicAuth(boolean preemtiveBasicAuth) {
		this.preemtiveBasicAuth = preemtiveBasicAuth;
	}

	/**
	 * Changes both timeouts on the client's params, so they apply to later requests.
	 */
	public void setTimeout(int timeoutMs) {
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMs);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
		httpClient.setParams(httpParams);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable propagates as it is. Callers
		// infer T as RuntimeException, and writing "throw sneakyThrow(e)" lets the compiler treat
		// that path as ending there.
		throw (T) thrown;
	}
}

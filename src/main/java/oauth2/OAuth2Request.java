package oauth2;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import oauth2error.OAuth2Exception;
import oauth2error.OAuth2ProtocolException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import android.net.Uri;

/**
 * One OAuth2 authorization code grant (RFC 6749, section 4.1), or one refresh of an access token (section 6).
 * <p>
 * {@link #authorize(String)} with null gives the authorization url to open; with the url the provider redirected to,
 * it takes the code (or throws the provider's error) and returns null. The token getters exchange the code (or the
 * refresh token) at the token endpoint on first use.
 */
public class OAuth2Request
{
	private final URI accountUri;
	private final URI authorizationEndpoint;
	private final URI tokenEndpoint;
	private String clientId;
	private String redirectUri = "http://localhost";
	private String state;
	private String code;
	private HttpHost proxy;

	private String accessToken;
	private String refreshToken;
	private long expiresIn;


	public OAuth2Request(URI accountUri, URI authorizationEndpoint, URI tokenEndpoint)
	{
		this.accountUri = accountUri;
		this.authorizationEndpoint = authorizationEndpoint;
		this.tokenEndpoint = tokenEndpoint;
		init();
	}


	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}


	public void setRedirectUri(String redirectUri)
	{
		this.redirectUri = redirectUri;
	}


	/**
	 * Returns the redirect uri: every url that starts with it is the provider's answer for {@link #authorize(String)}.
	 */
	public String getRedirectUriPrefix()
	{
		return redirectUri;
	}


	public void setProxy(HttpHost proxy)
	{
		this.proxy = proxy;
	}


	/**
	 * Starts a new grant: a new state, no code and no tokens.
	 */
	public void init()
	{
		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		StringBuilder sb = new StringBuilder();
		for (byte b : random)
		{
			sb.append(String.format("%02x", b));
		}
		state = sb.toString();
		code = null;
		accessToken = null;
		expiresIn = 0;
	}


	/**
	 * Sets the refresh token to exchange for an access token instead of an authorization code.
	 */
	public void setRefreshToken(String refreshToken)
	{
		this.refreshToken = refreshToken;
		this.accessToken = null;
	}


	/**
	 * With null, returns the authorization url to open. With a redirect url, takes the code from it and returns null,
	 * or throws the error the provider redirected with.
	 */
	public String authorize(String url) throws OAuth2Exception, OAuth2ProtocolException
	{
		if (url == null)
		{
			Uri.Builder builder = Uri.parse(authorizationEndpoint.toString()).buildUpon().appendQueryParameter("response_type", "code")
				.appendQueryParameter("client_id", clientId).appendQueryParameter("redirect_uri", redirectUri).appendQueryParameter("state", state);
			String scope = new QueryParser(accountUri.getRawFragment()).getParameter("scope");
			if (scope != null)
			{
				builder.appendQueryParameter("scope", scope);
			}
			return builder.build().toString();
		}

		Uri redirect = Uri.parse(url);
		QueryParser query = new QueryParser(redirect.getEncodedQuery());
		if (query.getParameter("error") == null && query.getParameter("code") == null && redirect.getEncodedFragment() != null)
		{
			query = new QueryParser(redirect.getEncodedFragment());
		}
		String error = query.getParameter("error");
		if (error != null)
		{
			throw new OAuth2Exception(error, query.getParameter("error_description"), query.getParameter("error_uri"), query.getParameter("state"));
		}
		if (!state.equals(query.getParameter("state")))
		{
			throw new OAuth2ProtocolException("state mismatch");
		}
		code = query.getParameter("code");
		if (code == null)
		{
			throw new OAuth2ProtocolException("no authorization code in " + url);
		}
		return null;
	}


	public String getAccessToken() throws ClientProtocolException, IOException, OAuth2ProtocolException, OAuth2Exception
	{
		fetchToken();
		return accessToken;
	}


	public String getRefreshToken() throws ClientProtocolException, IOException, OAuth2ProtocolException, OAuth2Exception
	{
		fetchToken();
		return refreshToken;
	}


	/**
	 * The lifetime of the access token in milliseconds.
	 */
	public long getExpiresIn() throws ClientProtocolException, IOException, OAuth2ProtocolException, OAuth2Exception
	{
		fetchToken();
		return expiresIn;
	}


	/**
	 * The time the access token expires, in milliseconds since the epoch.
	 */
	public long getExpiryTime() throws ClientProtocolException, IOException, OAuth2ProtocolException, OAuth2Exception
	{
		return System.currentTimeMillis() + getExpiresIn();
	}


	private synchronized void fetchToken() throws ClientProtocolException, IOException, OAuth2ProtocolException, OAuth2Exception
	{
		if (accessToken != null)
		{
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (code != null)
		{
			params.add(new BasicNameValuePair("grant_type", "authorization_code"));
			params.add(new BasicNameValuePair("code", code));
			params.add(new BasicNameValuePair("redirect_uri", redirectUri));
		}
		else if (refreshToken != null)
		{
			params.add(new BasicNameValuePair("grant_type", "refresh_token"));
			params.add(new BasicNameValuePair("refresh_token", refreshToken));
		}
		else
		{
			throw new OAuth2ProtocolException("neither an authorization code nor a refresh token");
		}
		params.add(new BasicNameValuePair("client_id", clientId));

		DefaultHttpClient client = new DefaultHttpClient();
		if (proxy != null)
		{
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		try
		{
			HttpPost post = new HttpPost(tokenEndpoint);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			JSONObject json;
			try
			{
				json = new JSONObject(body);
			}
			catch (JSONException e)
			{
				throw new OAuth2ProtocolException("invalid token response (" + response.getStatusLine() + ")", e);
			}
			if (json.has("error"))
			{
				throw new OAuth2Exception(json.optString("error"), json.optString("error_description", null), json.optString("error_uri", null), null);
			}
			if (!json.has("access_token"))
			{
				throw new OAuth2ProtocolException("no access token in the token response");
			}
			accessToken = json.optString("access_token");
			// a refresh token answer may come without a new refresh token: keep the old one then
			refreshToken = json.optString("refresh_token", refreshToken);
			expiresIn = json.optLong("expires_in", 3600) * 1000L;
			code = null;
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}
}

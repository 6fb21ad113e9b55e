// Stands in for the OAuth2 client library's authorization code grant (RFC 6749 4.1): the authorization URL with a
// random state, and after the redirect the token request for the code it brings.
package requests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ab.HeaderList;
import ab.g_2;
import body.ByteArrayBody;
import exceptions.AccountServiceException;
import exceptions.AuthException;
import hints.LoginHint;
import http.HttpExecutor;
import http.HttpRequest2;
import http.HttpResponseInfo;
import http.RequestBody;
import http.ResponseHandler;
import http.constants.HttpMethod;
import mediatype.SimpleMediaType;
import oauth.AuthProvider;
import oauth.EntityProvider;
import oauth.ExtendedPropertiesHolder;
import oauth.ExtendedProperty;
import oauth.TokenResponse;

public final class AuthRequest implements AuthProvider
{
	private final EntityProvider client;
	private final ExtendedPropertiesHolder scope;
	private final LoginHint hint;
	private final String state;


	public AuthRequest(EntityProvider client, ExtendedPropertiesHolder scope, LoginHint hint)
	{
		this.client = client;
		this.scope = scope == null ? new ExtendedPropertiesHolder("") : scope;
		this.hint = hint;
		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		StringBuilder state = new StringBuilder();
		for (byte b : random)
		{
			state.append(String.format("%02x", b & 0xff));
		}
		this.state = state.toString();
	}


	@Override
	public URI authorizationUrl()
	{
		URI endpoint = client.endpoints().endpointUri();
		StringBuilder url = new StringBuilder(endpoint.toASCIIString()).append(endpoint.getRawQuery() == null ? '?' : '&');
		url.append("response_type=code&client_id=").append(encode(client.credentials().user()));
		url.append("&redirect_uri=").append(encode(client.redirectUri().toASCIIString()));
		if (!scope.isEmpty())
		{
			url.append("&scope=").append(encode(scope.toString()));
		}
		url.append("&state=").append(state);
		if (hint != null)
		{
			url.append('&').append(encode(hint.name())).append('=').append(encode(hint.text()));
		}
		return URI.create(url.toString());
	}


	@Override
	public Factory withRedirect(URI redirect)
	{
		return new RedirectState(redirect.toASCIIString(), state, client.redirectUri().toASCIIString());
	}


	/**
	 * The state of a grant the provider has redirected back for.
	 */
	private static final class RedirectState implements Factory
	{
		private final String redirect;
		private final String state;
		private final String redirectUri;


		RedirectState(String redirect, String state, String redirectUri)
		{
			this.redirect = redirect;
			this.state = state;
			this.redirectUri = redirectUri;
		}


		@Override
		public ExtendedProperty create(final EntityProvider client)
		{
			return new ExtendedProperty()
			{
				@Override
				public TokenResponse fetch(HttpExecutor executor) throws IOException, AuthException, AccountServiceException
				{
					Map<String, String> result = parse(URI.create(redirect).getRawQuery());
					if (result.containsKey("error"))
					{
						throw new AuthException(result.get("error"), result.get("error_description"));
					}
					if (!state.equals(result.get("state")))
					{
						throw new AccountServiceException("state mismatch in redirect");
					}
					if (result.get("code") == null)
					{
						throw new AccountServiceException("no code in redirect");
					}
					StringBuilder form = new StringBuilder("grant_type=authorization_code&code=").append(encode(result.get("code")));
					form.append("&redirect_uri=").append(encode(redirectUri));
					form.append("&client_id=").append(encode(client.credentials().user()));
					if (client.credentials().password() != null)
					{
						form.append("&client_secret=").append(encode(client.credentials().password()));
					}
					try
					{
						Object answer = executor.execute(client.endpoints().authUri(), new TokenRequest(form.toString(), client.endpoints().defaultTokenTtl()
							.toMillis()));
						if (answer instanceof AuthException)
						{
							throw (AuthException) answer;
						}
						return (TokenResponse) answer;
					}
					catch (fa.c_2 | fa.d_2 e)
					{
						throw new AccountServiceException("token request failed", e);
					}
				}
			};
		}
	}


	/**
	 * The POST to the token endpoint (RFC 6749 4.1.3) and the reading of its JSON answer: the {@link TokenResponse} (5.1) or the
	 * {@link AuthException} of an error answer (5.2).
	 */
	private static final class TokenRequest implements HttpRequest2<Object>
	{
		private final String form;
		private final long defaultTtl;


		TokenRequest(String form, long defaultTtl)
		{
			this.form = form;
			this.defaultTtl = defaultTtl;
		}


		@Override
		public HttpMethod getRequestLine()
		{
			return HttpMethod.POST;
		}


		@Override
		public g_2 getHeaders()
		{
			return new HeaderList();
		}


		@Override
		public RequestBody getBody()
		{
			final byte[] bytes = form.getBytes(StandardCharsets.UTF_8);
			return new ByteArrayBody(new SimpleMediaType("application", "x-www-form-urlencoded", "UTF-8"), () -> bytes);
		}


		@Override
		public ResponseHandler<Object> selectHandler(final HttpResponseInfo info) throws IOException
		{
			return new ResponseHandler<Object>()
			{
				@Override
				public Object handle(HttpResponseInfo response) throws IOException
				{
					try
					{
						JSONObject json = new JSONObject(read(response.getBody().openStream()));
						if (response.getStatus().code() != 200)
						{
							return new AuthException(json.optString("error", "invalid_request"), json.optString("error_description", null));
						}
						final String access = json.getString("access_token");
						final String refresh = json.optString("refresh_token", null);
						final long expiry = System.currentTimeMillis() + (json.has("expires_in") ? json.getLong("expires_in") * 1000L : defaultTtl);
						return new TokenResponse()
						{
							@Override
							public CharSequence accessToken()
							{
								return access;
							}


							@Override
							public CharSequence refreshToken()
							{
								return refresh;
							}


							@Override
							public Expiry expiry()
							{
								return new Expiry(expiry);
							}
						};
					}
					catch (JSONException e)
					{
						throw new IOException("invalid token response", e);
					}
				}
			};
		}
	}


	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) >= 0;)
			{
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		finally
		{
			in.close();
		}
	}


	private static Map<String, String> parse(String query)
	{
		Map<String, String> result = new HashMap<String, String>();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				int eq = pair.indexOf('=');
				try
				{
					result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					throw new AssertionError(e);
				}
			}
		}
		return result;
	}


	private static String encode(CharSequence text)
	{
		try
		{
			return URLEncoder.encode(String.valueOf(text), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new AssertionError(e);
		}
	}
}

// Stands in for the OAuth2 sign-in service of a calendar/contacts provider (its authorization and token endpoints)
// and for its DAV server's bearer-token check, on 127.0.0.1 (handing requests with a valid token on to a real DAV
// server, when one is given).
package oauthprovider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A plain OAuth2 provider: {@code /authorize} redirects to the client's redirect uri with a code (or with the error
 * set by {@link #denyWith(String, String)}), {@code /token} answers an access token for a code or a refresh token,
 * and {@code /dav/} answers only requests that carry an issued access token as "Authorization: Bearer".
 */
public class StandInOAuth2Provider
{
	private final HttpServer server;
	private final Set<String> codes = ConcurrentHashMap.newKeySet();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private volatile String denyError;
	private volatile String denyDescription;
	private volatile String lastAuthorization;
	private volatile String davUpstream;
	private volatile String davUpstreamAuthorization;


	public StandInOAuth2Provider() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/authorize", this::authorize);
		server.createContext("/token", this::token);
		server.createContext("/dav/", this::dav);
		server.start();
	}


	public String baseUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}


	/**
	 * From now on, /authorize redirects with this error instead of a code.
	 */
	public void denyWith(String error, String description)
	{
		denyError = error;
		denyDescription = description;
	}


	/**
	 * From now on, /dav/ hands requests that carry an issued access token on to the DAV server at the given root URL
	 * (ending with '/'), signed in there as the given user; the server is told the /dav prefix (X-Script-Name), so the
	 * URLs it answers with point back here.
	 */
	public void proxyDavTo(String upstream, String user, String password)
	{
		davUpstreamAuthorization = "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		davUpstream = upstream;
	}


	/**
	 * The Authorization header of the last request to /dav/.
	 */
	public String lastDavAuthorization()
	{
		return lastAuthorization;
	}


	public void stop()
	{
		server.stop(0);
	}


	private void authorize(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String redirect = query.get("redirect_uri");
		StringBuilder location = new StringBuilder(redirect).append(redirect.contains("?") ? '&' : '?');
		if (denyError != null)
		{
			location.append("error=").append(enc(denyError));
			if (denyDescription != null)
			{
				location.append("&error_description=").append(enc(denyDescription));
			}
		}
		else
		{
			String code = UUID.randomUUID().toString();
			codes.add(code);
			location.append("code=").append(enc(code));
		}
		if (query.get("state") != null)
		{
			location.append("&state=").append(enc(query.get("state")));
		}
		exchange.getResponseHeaders().add("Location", location.toString());
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}


	private void token(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		String grant = form.get("grant_type");
		boolean valid = "authorization_code".equals(grant) && codes.remove(form.get("code")) || "refresh_token".equals(grant)
			&& refreshTokens.contains(form.get("refresh_token"));
		if (!valid)
		{
			send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		String access = "at-" + UUID.randomUUID();
		accessTokens.add(access);
		String refresh = "authorization_code".equals(grant) ? "rt-" + UUID.randomUUID() : form.get("refresh_token");
		refreshTokens.add(refresh);
		send(exchange, 200, "application/json", "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\""
			+ refresh + "\"}");
	}


	private void dav(HttpExchange exchange) throws IOException
	{
		byte[] body = readAll(exchange.getRequestBody());
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		lastAuthorization = auth;
		if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7).trim()))
		{
			exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"dav\"");
			send(exchange, 401, "text/plain", "unauthorized");
			return;
		}
		if (davUpstream != null)
		{
			proxy(exchange, body);
			return;
		}
		send(exchange, 207, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><multistatus xmlns=\"DAV:\"/>");
	}


	private void proxy(HttpExchange exchange, byte[] body) throws IOException
	{
		String path = exchange.getRequestURI().getRawPath().substring("/dav/".length());
		String query = exchange.getRequestURI().getRawQuery();
		java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(davUpstream + path + (query == null ? "" : "?" + query)))
			.method(exchange.getRequestMethod(), java.net.http.HttpRequest.BodyPublishers.ofByteArray(body))
			.header("Authorization", davUpstreamAuthorization).header("X-Script-Name", "/dav");
		for (String name : new String[] { "Depth", "Content-Type", "If-Match", "If-None-Match", "Prefer" })
		{
			String value = exchange.getRequestHeaders().getFirst(name);
			if (value != null)
			{
				request.header(name, value);
			}
		}
		java.net.http.HttpResponse<byte[]> response;
		try
		{
			response = java.net.http.HttpClient.newBuilder().version(java.net.http.HttpClient.Version.HTTP_1_1).build().send(request.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
		for (String name : new String[] { "Content-Type", "ETag", "DAV", "Allow", "Location" })
		{
			response.headers().firstValue(name).ifPresent(value -> exchange.getResponseHeaders().add(name, value));
		}
		byte[] answer = response.body();
		exchange.sendResponseHeaders(response.statusCode(), answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}


	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}


	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
		{
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}


	private static Map<String, String> parse(String query)
	{
		Map<String, String> result = new HashMap<String, String>();
		if (query == null || query.isEmpty())
		{
			return result;
		}
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return result;
	}


	private static String enc(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}

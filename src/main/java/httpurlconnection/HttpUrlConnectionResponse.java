/*
 * Response view over a connection whose status has already been read: headers come from a map
 * captured once, while body, status and response URI query the connection on each call.
 */
package httpurlconnection;

import http.HttpResponseInfo;
import http.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

final class HttpUrlConnectionResponse implements HttpResponseInfo {
    private final URI uri;
	private final HttpURLConnection connection;
	private final ab.g_2 headers;
	
	public HttpUrlConnectionResponse(URI uri, HttpURLConnection connection, Map<String, List<String>> headers) {
        this.uri = uri;
		this.connection = connection;
		this.headers = new HttpHeaders(headers);
	}

    @Override
    public ResponseBody getBody() {
        // Returns a new body object on each call, all reading from the same connection.
        return new HttpUrlConnectionBody(connection);
    }

    @Override
    public ab.g_2 getHeaders() {
        return headers;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public URI getResponseUri() {
        // A URL that fails URI syntax becomes an unchecked RuntimeException, since the interface
        // declares no checked exceptions.
        try {
            return connection.getURL().toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException("Can't retrieve response URI", e);
        }
    }

    @Override
    public http.constants.HttpStatus getStatus() {
        // Errors reading the status line are rethrown unchecked for the same reason.
        try {
            return new lb.b_2(connection.getResponseCode(), connection.getResponseMessage());
        } catch (IOException unexpected) {
            throw new RuntimeException("Can't get response code", unexpected);
        }
    }
}

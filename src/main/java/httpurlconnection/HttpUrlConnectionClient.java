/*
 * Sends one request over HttpURLConnection: sendRequest opens and configures the connection,
 * writes the body and reads the status, then wraps the connection as a response. execute hands
 * that response to the handler the request selects, which reads the body from the same connection.
 */
package httpurlconnection;

import http.HttpExecutor;
import http.HttpRequest2;
import http.HttpResponseInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;

public final class HttpUrlConnectionClient implements HttpExecutor {

    private final ConnectionFactory factory;

    public HttpUrlConnectionClient(ConnectionFactory factory) {
        this.factory = factory;
    }

    private <T> HttpResponseInfo sendRequest(URI uri, HttpRequest2<T> request) throws fa.d_2, IOException {
        final HttpURLConnection connection;
        try {
            connection = factory.open(uri);
        } catch (IllegalArgumentException e) {
            // A URI the factory cannot turn into a connection surfaces as the checked fa.d_2
            // rather than an unchecked exception.
            throw new fa.d_2("The given URI is not applicable to HTTP requests.", e);
        }

        // Redirects are not followed, so a 3xx status reaches the request's handler.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(request.getRequestLine().permitsBody());
        connection.setRequestMethod(request.getRequestLine().methodName());
        for(ab.e_2 header : request.getHeaders()) {
            connection.setRequestProperty(header.a().name(), header.toString());
        }

        // Content-Type comes from the body and is set after the request's own headers, so it
        // replaces any header of the same name.
        if (request.getBody().getContentType().a()) {
            connection.setRequestProperty(ab.h_2.a.name(), ab.h_2.a.a(request.getBody().getContentType().value()));
        }

        connection.connect();

        // Output must be enabled before connect and written after it; the try block closes the
        // stream once the body is written.
        if (request.getRequestLine().permitsBody()) {
            try (OutputStream stream = connection.getOutputStream()) {
                request.getBody().writeTo(stream);
            }
        }

        // Forces the response status to be read so that the header fields below are available.
        connection.getResponseCode();
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers != null) {
            final HttpResponseInfo response = new HttpUrlConnectionResponse(uri, connection, headers);
            return response;
        } else {
            throw new IOException("Can't read headers");
        }
    }

    @Override
    public <T> T execute(URI uri, HttpRequest2<T> request) throws fa.c_2, fa.d_2, IOException {
            HttpResponseInfo response = sendRequest(uri, request);
            return request.selectHandler(response).handle(response);
    }
}

/*
 * An Apache HttpClient request interceptor that sets a fixed push-client-id header, given at
 * construction, on each request it processes.
 */
package app.push;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class ClientIdInterceptor implements HttpRequestInterceptor {
    private final String clientId;

    public ClientIdInterceptor(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        // add the clientId to the header
        request.setHeader("push-client-id", clientId);
    }
}

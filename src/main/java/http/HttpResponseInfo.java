/*
 * Read view of a response: status, headers, body, and the request and response URIs.
 */
package http;

import java.net.URI;

public interface HttpResponseInfo {

    ResponseBody getBody();

    ab.g_2 getHeaders();

    URI getUri();

    URI getResponseUri();

    http.constants.HttpStatus getStatus();
}

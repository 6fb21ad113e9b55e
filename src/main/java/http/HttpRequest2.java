/*
 * Describes an outgoing request and picks the handler for its response once that response arrives.
 */
package http;

import java.io.IOException;

public interface HttpRequest2<T> {

    http.constants.HttpMethod getRequestLine();

    ab.g_2 getHeaders();

    RequestBody getBody();

    ResponseHandler<T> selectHandler(HttpResponseInfo info) throws IOException;
}

package http;

import java.io.IOException;
import java.net.URI;

/**
 * One call sends a request and returns its handler's result.
 */
public interface HttpExecutor {

    /**
     * Executes an HTTP request, given by {@code request}, to resource identified by specified {@code uri}.
     * @param uri location of the resource to send the request to
     * @param request request parameters
     * @param <T> return value of executing the request.
     * @return The result, returned by handler obtained from {@link HttpRequest2#selectHandler(HttpResponseInfo)}
     * method of {@code request} parameter.
     */
    <T> T execute(URI uri, HttpRequest2<T> request) throws fa.c_2, fa.d_2, IOException;
}

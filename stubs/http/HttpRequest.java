// Stand-in for the HTTP library's request (http-essentials): method, headers and body of a request and the
// handler for its response, chosen by the response's status.
package http;

import net.jalvovia.error.ApiException;

public interface HttpRequest<T>
{
    HttpMethod getMethod();

    void updateHeaders(RequestHeaders headers);

    HttpRequestEntity requestEntity();

    /**
     * The handler of the given response, or null when the request has none for it.
     */
    HttpResponseHandler<T> responseHandler(HttpResponse response) throws ApiException;
}

// Stand-in for the HTTP library's response handler (http-essentials): turns a response into a result.
package http;

import java.io.IOException;

import net.jalvovia.error.ApiException;

public interface HttpResponseHandler<T>
{
    T handleResponse(HttpResponse response) throws IOException, ApiException;
}

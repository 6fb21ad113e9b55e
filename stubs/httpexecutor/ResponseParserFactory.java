// Stand-in for the HTTP library's default response handling (http-essentials): the handler of a response
// the request has no handler for; it fails with the HttpException of the response's status.
package httpexecutor;

import http.HttpResponse;
import http.HttpResponseHandler;
import net.jalvovia.error.HttpException;

public class ResponseParserFactory
{
    private final static ResponseParserFactory DEFAULT = new ResponseParserFactory();


    public static ResponseParserFactory defaultParser()
    {
        return DEFAULT;
    }


    public <T> HttpResponseHandler<T> handler(HttpResponse response) throws HttpException
    {
        throw HttpException.create(response.status(), "unexpected response status " + response.status());
    }
}

// Stand-in for the HTTP library's request executor (http-essentials): sends a request to a URI and returns
// its response handler's result.
package httpexecutor;

import java.net.URI;

import http.HttpRequest;
import net.jalvovia.error.ApiException;
import net.jalvovia.error.HttpException;
import net.jalvovia.error.ServerFaultException;

public interface OrganizerEntity
{
    <T> T subscribe(URI uri, HttpRequest<T> request, ResponseParserFactory parsers) throws ServerFaultException, ApiException, HttpException;
}

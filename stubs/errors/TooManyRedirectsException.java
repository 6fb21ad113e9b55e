// Stand-in for the HTTP library's exception of a redirect beyond the allowed number of redirects.
package errors;

import java.net.URI;

import http.constants.HttpStatus;

public final class TooManyRedirectsException extends RedirectException
{
    public TooManyRedirectsException(HttpStatus status, int redirects, URI location, URI target)
    {
        super(status, "Too many redirects: " + redirects, location, target);
    }
}

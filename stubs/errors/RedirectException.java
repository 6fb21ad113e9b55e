// Stand-in for the HTTP library's exception of a redirect that is not followed; its message tells the
// status, the request URI and the redirect target.
package errors;

import java.net.URI;

import http.constants.HttpStatus;

public class RedirectException extends fa.d_2
{
    public RedirectException(HttpStatus status, String message, URI location, URI target)
    {
        super(String.format("%s (%s, from %s to %s)", message, status, location, target));
    }


    public RedirectException(HttpStatus status, URI location, URI target)
    {
        this(status, "Redirect refused.", location, target);
    }
}

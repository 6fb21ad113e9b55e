// Stand-in for the HTTP library's redirect rule: whether a response is a redirect this rule follows,
// and where to.
package redirect;

import java.net.URI;

import errors.RedirectException;
import http.HttpResponseInfo;

public interface RedirectRule
{
    boolean appliesTo(HttpResponseInfo response);

    /**
     * The URI to go to; redirects is the number of redirects followed so far.
     */
    URI targetUri(HttpResponseInfo response, int redirects) throws RedirectException;
}

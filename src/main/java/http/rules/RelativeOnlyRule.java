/*
 * Wraps a redirect rule so that it only follows locations relative to the current URI. appliesTo
 * skips other locations, while targetUri checks again on its own and throws RedirectException; the
 * delegate then computes the real target.
 */
package http.rules;

import java.net.URI;

import errors.RedirectException;
import headers.HeaderTypes;
import http.HttpResponseInfo;
import redirect.RedirectRule;

public final class RelativeOnlyRule implements RedirectRule {

    private final RedirectRule delegate;

    public RelativeOnlyRule(RedirectRule delegate) {
        this.delegate = delegate;
    }

    // true for a location without scheme and authority
    private boolean isHttp(URI uri) {
        return (uri.getScheme() == null && uri.getAuthority() == null);
    }

    @Override
    public boolean appliesTo(HttpResponseInfo response) {
        // The delegate runs first, so the location is only read for responses it accepts.
        return delegate.appliesTo(response) && isHttp(
                response.getHeaders().i(HeaderTypes.LOCATION).value()
        );
    }

    @Override
    public URI targetUri(HttpResponseInfo response, int redirects) throws RedirectException {
        final URI uri = response.getHeaders().i(HeaderTypes.LOCATION).value();
        if (!isHttp(uri)) {
            throw new RedirectException(
                    response.getStatus(),
                    response.getUri(),
                    uri
            );
        }
        return delegate.targetUri(response, redirects);
    }
}

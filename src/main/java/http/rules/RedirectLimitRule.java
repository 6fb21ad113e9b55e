/*
 * Wraps a redirect rule and throws TooManyRedirectsException when the redirect count passed in by
 * the caller exceeds a fixed maximum.
 */
package http.rules;

import java.net.URI;

import errors.RedirectException;
import errors.TooManyRedirectsException;
import http.HttpResponseInfo;
import redirect.RedirectRule;

public final class RedirectLimitRule implements RedirectRule {

    private final int maxRedirects;
    private final RedirectRule delegate;

    public RedirectLimitRule(int maxRedirects, RedirectRule delegate) {
        this.maxRedirects = maxRedirects;
        this.delegate = delegate;
    }

    @Override
    public boolean appliesTo(HttpResponseInfo response) {
        return delegate.appliesTo(response);
    }

    @Override
    public URI targetUri(HttpResponseInfo response, int redirects) throws RedirectException {
        final URI uri = delegate.targetUri(response, redirects);
        // Strictly greater: with maxRedirects 3, counts up to 3 pass and 4 fails. The delegate has
        // already run, so its errors come first and the exception can report the rejected target.
        if (redirects > maxRedirects) {
            throw new TooManyRedirectsException(
                    response.getStatus(),
                    redirects,
                    response.getUri(),
                    uri
            );
        }
        return uri;
    }
}

/*
 * Wraps a redirect rule and accepts its target only when both the response URI and the target use
 * https, so https to http and http to https redirects both throw RedirectException.
 */
package http.rules;

import java.net.URI;

import errors.RedirectException;
import http.HttpResponseInfo;
import redirect.RedirectRule;

public final class HttpsOnlyRule implements RedirectRule {

    private final RedirectRule delegate;

    public HttpsOnlyRule(RedirectRule delegate) {
        this.delegate = delegate;
    }

    private boolean isHttps(URI uri) {
        return "https".equals(uri.getScheme());
    }

    @Override
    public boolean appliesTo(HttpResponseInfo response) {
        return delegate.appliesTo(response);
    }

    @Override
    public URI targetUri(HttpResponseInfo response, int redirects) throws RedirectException {
        final URI original = response.getUri();
        // The delegate computes the target first, so any RedirectException from it is thrown
        // before this check.
        final URI actual = delegate.targetUri(response, redirects);
        if (!isHttps(original) || !isHttps(actual)) {
            throw new RedirectException(
                    response.getStatus(),
                    "Not secure (HTTPS) redirect.",
                    original,
                    actual
            );
        }
        return actual;
    }
}

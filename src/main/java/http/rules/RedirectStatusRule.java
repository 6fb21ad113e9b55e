/*
 * Base redirect rule: applies to the five listed redirect statuses and targets the LOCATION header
 * value resolved against the response URI.
 */
package http.rules;

import java.net.URI;

import headers.HeaderTypes;
import http.HttpResponseInfo;
import http.constants.HttpStatus;
import redirect.RedirectRule;

public final class RedirectStatusRule implements RedirectRule {

    @Override
    public boolean appliesTo(HttpResponseInfo response) {
        final HttpStatus status = response.getStatus();
        return HttpStatus.MOVED_PERMANENTLY.equals(status)
                || HttpStatus.FOUND.equals(status)
                || HttpStatus.SEE_OTHER.equals(status)
                || HttpStatus.TEMPORARY_REDIRECT.equals(status)
                || HttpStatus.PERMANENT_REDIRECT.equals(status);
    }

    @Override
    public URI targetUri(HttpResponseInfo response, int redirects) {
        return response.getUri().resolve(
                response.getHeaders().i(HeaderTypes.LOCATION).value()
        );
    }
}

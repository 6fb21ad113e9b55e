/*
 * Combines redirect rules so that the first rule, in iteration order, that applies to a response
 * decides the target. appliesTo is true when any rule applies; targetUri finds that first rule
 * again and asks it for the target. With rules a and b where only b applies, b resolves the
 * redirect.
 */
package http.rules;

import java.net.URI;

import errors.RedirectException;
import http.HttpResponseInfo;
import iterables.ArrayIterable;
import matching.FirstMatch;
import redirect.RedirectRule;

public final class AnyOfRule implements RedirectRule {

    private final Iterable<RedirectRule> rules;

    public AnyOfRule(Iterable<RedirectRule> rules) {
        this.rules = rules;
    }

    public AnyOfRule(RedirectRule... rules) {
        this(new ArrayIterable(rules));
    }

    @Override
    public boolean appliesTo(HttpResponseInfo response) {
        return new FirstMatch<>(rules, rule -> rule.appliesTo(response)).isPresent();
    }

    @Override
    public URI targetUri(HttpResponseInfo response, int redirects) throws RedirectException {
        return new FirstMatch<>(rules, rule -> rule.appliesTo(response)).value().targetUri(response, redirects);
    }
}

/*
 * Builds an application/x-www-form-urlencoded request body from form fields. It delegates to a
 * StringBody whose text comes from UrlEncodedForm, using the same charset that is named in the
 * media type.
 */
package body;

import form.FormParameter;
import form.FormParameters;

import formparams.IterableFormParameters;

import mapping.Transform;

import mediatype.SimpleMediaType;

import pair.Pair;

import urlencoding.UrlEncodedForm;

public final class FormUrlEncodedBody extends DelegatingBody {
    /**
     * Each name/value pair is adapted to a FormParameter by PairSource, and the charset is fixed
     * at UTF-8.
     */
    public FormUrlEncodedBody(Iterable<Pair<CharSequence, CharSequence>> pairs) {
        this(new IterableFormParameters(
                new Transform<>(
                        PairSource::new,
                        pairs)
                ),
                "UTF-8");
    }

    public FormUrlEncodedBody(FormParameters fields, String charset) {
        // The lambda defers encoding, so the form text is produced only when the body's bytes or
        // length are requested, and again on each such request.
        super(new StringBody(
                new SimpleMediaType("application", "x-www-form-urlencoded", charset),
                () -> encode(fields, charset)));
    }

    private static CharSequence encode(FormParameters fields, String charset) {
        return new UrlEncodedForm(fields, charset);
    }

    /**
     * Maps the pair's first element to the parameter name and its second element to the value.
     */
    private static class PairSource implements FormParameter {
        private final Pair<CharSequence, CharSequence> pair;
        public PairSource(Pair<CharSequence, CharSequence> pair) {
            this.pair = pair;
        }

        @Override
        public CharSequence getValue() {
            return this.pair.second();
        }

        @Override
        public CharSequence name() {
            return this.pair.first();
        }
    }
}

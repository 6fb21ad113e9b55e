/*
 * Element named by the tag through DavName, delegating its behaviour to a BasicElement; the second
 * constructor also passes Defaults.get() and the given parameters.
 */
package uri.template;

import common.Defaults;
import dav.DavName;
import element.BasicElement;
import element.DelegatingElement;
import param.Parameter;

public final class TemplateUri extends DelegatingElement {

    public TemplateUri(String tag) {
        super(
                new BasicElement(
                        new DavName(tag)
                )
        );
    }

    public TemplateUri(String tag, Iterable<? extends Parameter> parameters) {
        super(
                new BasicElement(
                        new DavName(tag),
                        Defaults.get(),
                        parameters
                )
        );
    }
}

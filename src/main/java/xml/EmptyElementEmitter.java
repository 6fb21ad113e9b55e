/*
 * Emits an opening tag ending in ">" with attributes and namespace declarations, for example
 * `<p:name a="1">`; it writes no content or closing tag itself, which NameEmitter can supply.
 */
package xml;

import xmlapi.Attribute;
import xmlapi.QName;

public final class EmptyElementEmitter extends CompositeEmitter {
    public EmptyElementEmitter(QName name, Iterable<? extends Attribute> attributes) {
        super(
                Tokens.lessThan,
                new QualifiedNameEmitter(name),
                new AttributesEmitter(attributes),
                ChildrenEmitter.instance(),
                Tokens.greaterThan
        );
    }
}

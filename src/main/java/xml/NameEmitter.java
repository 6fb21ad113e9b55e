/*
 * Emits a closing tag such as `</p:name>`, with the prefix looked up as for the opening tag.
 */
package xml;

import xmlapi.QName;

public final class NameEmitter extends CompositeEmitter {
    public NameEmitter(QName name) {
        super(
                Tokens.closeStart,
                new QualifiedNameEmitter(name),
                Tokens.greaterThan
        );
    }
}

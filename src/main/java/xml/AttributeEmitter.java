/*
 * Emits one attribute as a space, its qualified name, an equals sign and its value in double
 * quotes, e.g. ` p:name="x"`. The value reaches AttributeValue through a lambda that reads
 * attribute.value().
 */
package xml;

import xmlapi.Attribute;
import xmltext.AttributeValue;

public final class AttributeEmitter extends CompositeEmitter {
    public AttributeEmitter(Attribute attribute) {
        super(
                Tokens.space,
                new QualifiedNameEmitter(attribute.name()),
                Tokens.equalsSign,
                Tokens.quote,
                new AttributeValue(() -> attribute.value()),
                Tokens.quote);
    }
}

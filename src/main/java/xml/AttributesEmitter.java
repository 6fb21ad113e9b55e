/*
 * Emits each attribute with AttributeEmitter in iteration order; an empty iterable writes nothing.
 */
package xml;

import iterables.Mapped;
import xmlapi.Attribute;

public final class AttributesEmitter extends CompositeEmitter {
    public AttributesEmitter(Iterable<? extends Attribute> attributes) {
        super(
                new Mapped<>(AttributeEmitter::new, attributes)
        );
    }
}

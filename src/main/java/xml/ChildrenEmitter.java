/*
 * Stateless emitter that the element emitters place right after their attributes. It turns the
 * namespaces passed down the write call into NamespaceAttribute objects and writes them like any
 * other attribute.
 */
package xml;

import iterables.EmptyIterable;
import iterables.Mapped;
import xmlapi.Namespace;
import xmlapi.NamespaceRegistry;
import xmlapi.Writer;
import xmlapi.XmlEmitter;
import xmlns.NamespaceAttribute;

public final class ChildrenEmitter implements XmlEmitter {
    /**
     * One shared instance suffices because the class holds no state.
     */
    private static final ChildrenEmitter instance = new ChildrenEmitter();

    public static ChildrenEmitter instance() {
        return instance;
    }

    // writes the given namespaces as declaration attributes
    @Override
    public void write(Writer el, NamespaceRegistry nsReg, Iterable<? extends Namespace> attributes) {
        // The nested call gets an empty namespace list, so the attribute emitters below receive no
        // namespaces to act on.
        new AttributesEmitter(
                new Mapped<>(NamespaceAttribute::new, attributes)
        ).write(el, nsReg, EmptyIterable.instance());
    }
}

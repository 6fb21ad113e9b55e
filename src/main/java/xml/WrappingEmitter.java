/*
 * Writes an inner emitter with an empty namespace list, so any ChildrenEmitter inside it writes no
 * namespace declarations; the writer and registry pass through unchanged.
 */
package xml;

import iterables.EmptyIterable;
import xmlapi.Namespace;
import xmlapi.NamespaceRegistry;
import xmlapi.Writer;
import xmlapi.XmlEmitter;

public final class WrappingEmitter implements XmlEmitter {
    private final XmlEmitter inner;

    public WrappingEmitter(XmlEmitter inner) {
        this.inner = inner;
    }

    @Override
    public void write(Writer el, NamespaceRegistry nsReg, Iterable<? extends Namespace> attributes) {
        this.inner.write(el, nsReg, EmptyIterable.instance());
    }
}

/*
 * Writes a fixed sequence of emitters one after another, giving each the same writer, namespace
 * registry and namespace list. Subclasses choose only the sequence in their constructors, since
 * write is final.
 */
package xml;

import iterables.ArrayIterable;
import xmlapi.Namespace;
import xmlapi.NamespaceRegistry;
import xmlapi.Writer;
import xmlapi.XmlEmitter;

public abstract class CompositeEmitter implements XmlEmitter {
    private final Iterable<? extends XmlEmitter> children;

    public CompositeEmitter(Iterable<? extends XmlEmitter> children) {
        this.children = children;
    }

    /**
     * Varargs form; the array is wrapped as the children iterable, keeping argument order.
     */
    public CompositeEmitter(XmlEmitter ... elements) {
        this(new ArrayIterable(elements));
    }

    @Override
    public final void write(
            Writer el,
            NamespaceRegistry nsReg,
            Iterable<? extends Namespace> attributes) {
        for (XmlEmitter child : this.children) {
            child.write(el, nsReg, attributes);
        }
    }
}

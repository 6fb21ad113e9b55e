/*
 * Appends a fixed piece of text exactly as given, ignoring the namespace registry and the
 * namespace list.
 */
package xml;

import xmlapi.Namespace;
import xmlapi.NamespaceRegistry;
import xmlapi.Writer;
import xmlapi.XmlEmitter;

public final class TextEmitter implements XmlEmitter {
    private final String text;

    public TextEmitter(String text) {
        this.text = text;
    }

    @Override
    public void write(Writer el, NamespaceRegistry nsReg, Iterable<? extends Namespace> attributes) {
        el.append(text);
    }
}

/*
 * Writes a qualified name, putting the registry's prefix for its namespace and a colon in front
 * unless the namespace is empty.
 */
package xml;

import xmlapi.Namespace;
import xmlapi.NamespaceRegistry;
import xmlapi.QName;
import xmlapi.Writer;
import xmlapi.XmlEmitter;

public final class QualifiedNameEmitter implements XmlEmitter {
    private final QName qname;

    public QualifiedNameEmitter(QName qname) {
        this.qname = qname;
    }

    @Override
    public void write(
            Writer el,
            NamespaceRegistry nsReg,
            Iterable<? extends Namespace> attributes) {
        // With namespace "urn:x" mapped to prefix "x" and name "item", this writes "x:item"; with
        // an empty namespace it writes just "item".
        if (!qname.namespace().isEmpty()) {
            el.append((String) nsReg.prefix(qname.namespace()).value());
            el.append(":");
        }
        el.append(qname.name());
    }
}

// Stand-in for the XML writer library's emitter: writes a piece of XML, with the registry that gives
// namespace prefixes and the namespaces to declare on the element being written.
package xmlapi;

public interface XmlEmitter
{
    void write(Writer writer, NamespaceRegistry namespaceRegistry, Iterable<? extends Namespace> namespaces);
}

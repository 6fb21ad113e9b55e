// Stand-in for the XML writer library's namespace registry: the prefix a namespace is written with,
// absent for a namespace that has none.
package xmlapi;

import optional.OptionalValue;

public interface NamespaceRegistry
{
    OptionalValue<String> prefix(String namespace);
}

// Stand-in for the XML writer library's namespace declaration, as the attribute xmlns:prefix="uri"
// (or xmlns="uri" for a namespace without a prefix); its name is written as it is, without a namespace.
package xmlns;

import xmlapi.Attribute;
import xmlapi.Namespace;
import xmlapi.QName;

public final class NamespaceAttribute implements Attribute
{
    private final Namespace namespace;


    public NamespaceAttribute(Namespace namespace)
    {
        this.namespace = namespace;
    }


    @Override
    public QName name()
    {
        final String prefix = namespace.prefix();
        final boolean plain = prefix == null || prefix.isEmpty();
        return new QName()
        {
            @Override
            public String namespace()
            {
                return "";
            }


            @Override
            public String name()
            {
                return plain ? "xmlns" : "xmlns:" + prefix;
            }
        };
    }


    @Override
    public CharSequence value()
    {
        return namespace.uri();
    }
}

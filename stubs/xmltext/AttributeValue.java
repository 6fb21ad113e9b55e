// Stand-in for the XML writer library's attribute value: writes the text with the characters that
// can't stand in a double-quoted attribute escaped (&, <, >, ", tab, line breaks).
package xmltext;

import java.util.function.Supplier;

import xmlapi.Namespace;
import xmlapi.NamespaceRegistry;
import xmlapi.Writer;
import xmlapi.XmlEmitter;

public final class AttributeValue implements XmlEmitter
{
    private final Supplier<? extends CharSequence> value;


    public AttributeValue(Supplier<? extends CharSequence> value)
    {
        this.value = value;
    }


    @Override
    public void write(Writer writer, NamespaceRegistry namespaceRegistry, Iterable<? extends Namespace> namespaces)
    {
        CharSequence text = value.get();
        StringBuilder result = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); ++i)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\t':
                    result.append("&#x9;");
                    break;
                case '\n':
                    result.append("&#xA;");
                    break;
                case '\r':
                    result.append("&#xD;");
                    break;
                default:
                    result.append(c);
            }
        }
        writer.append(result);
    }
}

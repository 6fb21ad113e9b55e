// Stand-in for the XML writer library's attribute: a qualified name and a text value.
package xmlapi;

public interface Attribute
{
    QName name();

    CharSequence value();
}

// Stand-in for the XML writer library's qualified name: a namespace ("" for none) and a local name.
package xmlapi;

public interface QName
{
    String namespace();

    String name();
}

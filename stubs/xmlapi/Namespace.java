// Stand-in for the XML writer library's namespace: its URI and the prefix it is declared with.
package xmlapi;

public interface Namespace
{
    String uri();

    String prefix();
}

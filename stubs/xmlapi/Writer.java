// Stand-in for the XML writer library's output: XML text is appended to it.
package xmlapi;

public interface Writer
{
    void append(CharSequence text);
}

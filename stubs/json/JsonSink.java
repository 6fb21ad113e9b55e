// Stand-in for the JSON writer library's sink: where JSON text is appended.
package json;

public interface JsonSink
{
    void append(CharSequence text);
}

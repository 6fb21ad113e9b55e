// Stand-in for xf.j_2, the XML object library's text builder (shortened name): a is the shared builder
// whose value is the element's text.
package xf;

public final class j_2
{
    public static final j_2 a = new j_2();

    private j_2()
    {
    }

    public String build(CharSequence text)
    {
        return text == null ? null : text.toString().trim();
    }
}

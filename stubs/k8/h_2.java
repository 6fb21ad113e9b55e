// Stand-in for k8.h_2, the sync library's bundle keys (shortened name): k is the key of the value map
// kept in a bundle.
package k8;

public final class h_2
{
    public static final xml.CodecRegistry<f_2> k = xml.CodecRegistry.f(wf.b_2.a("values"), null, null);

    private h_2()
    {
    }
}

// Stand-in for wa.g_2, a shortened HTTP library class: a redirect policy that allows at most 5 redirects
// in a row, each only if the given policy allows it.
package wa;

import java.net.URI;

public final class g_2
{
    private final d_2 policy;


    public g_2(d_2 policy)
    {
        this.policy = policy;
    }


    /**
     * Whether the count-th redirect in a row, from one URI to another, is followed.
     */
    public boolean a(URI from, URI to, int count)
    {
        return count <= 5 && policy.a(from, to);
    }
}

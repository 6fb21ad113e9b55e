// Stand-in for ma.h_2, a shortened HTTP library class: the authentication of a server that asked for
// none yet: no Authorization header.
package ma;

public final class h_2 implements ga.d_2
{
    @Override
    public String a()
    {
        return null;
    }
}

// Stand-in for ma.i_2, a shortened HTTP library class: the credentials strategy, which gives the
// credentials (if any) to answer a server's authentication challenge with.
package ma;

import java.util.function.Function;

public final class i_2
{
    private final Function<ga.b_2, lc.a_2<ga.p_2>> credentials;


    public i_2(Function<ga.b_2, lc.a_2<ga.p_2>> credentials)
    {
        this.credentials = credentials;
    }


    public lc.a_2<ga.p_2> a(ga.b_2 challenge)
    {
        return credentials.apply(challenge);
    }
}

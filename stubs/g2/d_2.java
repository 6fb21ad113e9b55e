// Stand-in for g2.d_2, a shortened library type: the descriptor of an account (its name, the
// services it offers and its further settings).
package g2;

import java.util.Iterator;

public interface d_2
{
    String i();

    String[] j();

    /**
     * The services of the account.
     */
    Iterator<e_2> l();

    Iterator<nb.g_2> m();

    if_.a_2 n();

    String name();
}

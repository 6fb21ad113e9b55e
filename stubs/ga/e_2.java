// Stand-in for ga.e_2, a shortened HTTP library type: where the authentication of each server is kept:
// a registers it for a URI, b gives the one for a URI.
package ga;

import java.net.URI;

public interface e_2
{
    void a(URI uri, d_2 serviceHandler);

    d_2 b(URI uri);
}

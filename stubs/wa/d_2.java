// Stand-in for wa.d_2, a shortened HTTP library class: the redirect policy that allows redirects within
// the same server (scheme, host and port) only.
package wa;

import java.net.URI;
import java.util.Objects;

public final class d_2
{
    public boolean a(URI from, URI to)
    {
        return Objects.equals(from.getScheme(), to.getScheme()) && Objects.equals(from.getHost(), to.getHost()) && from.getPort() == to.getPort();
    }
}

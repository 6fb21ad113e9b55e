// Stand-in for g2.e_2, a shortened library type: one service of an account descriptor.
package g2;

import java.net.URI;

public interface e_2
{
    /**
     * The URI of the service.
     */
    URI a();
}

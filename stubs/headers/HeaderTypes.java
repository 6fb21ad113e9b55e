// Stand-in for the HTTP library's common header types: LOCATION is the Location header of redirects.
package headers;

import java.net.URI;

import ab.h_2;
import ab.j_2;

public final class HeaderTypes
{
    public final static j_2<URI> LOCATION = new h_2.Singleton<URI>("Location", URI::create, URI::toString);


    private HeaderTypes()
    {
    }
}

// Stand-in for ba.c_2, a shortened DAV library type: an executor that sends a request to a URI and gives
// the request's result.
package ba;

import java.io.IOException;
import java.net.URI;

public interface c_2
{
    <T> T a(URI uri, a_2<T> request) throws IOException;
}

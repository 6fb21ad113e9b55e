// Stand-in for ba.a_2, a shortened DAV library type: a request: its method (a), XML body or null (b),
// headers (c), and how its response (status, headers, body) is turned into the result (d).
package ba;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

public interface a_2<T>
{
    String a();

    String b();

    Map<String, String> c();

    T d(URI uri, int status, Map<String, String> headers, InputStream body) throws IOException;
}

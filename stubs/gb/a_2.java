// Stand-in for gb.a_2, a shortened DAV library class: an executor that fails a request the server could
// not serve (5xx), so it is not taken for a missing resource.
package gb;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

public final class a_2 implements ba.c_2
{
    private final ba.c_2 delegate;


    public a_2(ba.c_2 delegate)
    {
        this.delegate = delegate;
    }


    @Override
    public <T> T a(URI uri, final ba.a_2<T> request) throws IOException
    {
        return delegate.a(uri, new ba.a_2<T>()
        {
            @Override
            public String a()
            {
                return request.a();
            }


            @Override
            public String b()
            {
                return request.b();
            }


            @Override
            public Map<String, String> c()
            {
                return request.c();
            }


            @Override
            public T d(URI uri, int status, Map<String, String> headers, InputStream body) throws IOException
            {
                if (status >= 500)
                {
                    throw new IOException("Server error " + status + " at " + uri);
                }
                return request.d(uri, status, headers, body);
            }
        });
    }
}

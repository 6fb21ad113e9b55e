// Stand-in for za.a_2, a shortened HTTP library class: an executor that names the app in the
// User-Agent header of each request.
package za;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public final class a_2 implements ba.c_2
{
    private final ba.c_2 delegate;
    private final c2.c_2 userAgent;


    public a_2(ba.c_2 delegate, c2.c_2 userAgent)
    {
        this.delegate = delegate;
        this.userAgent = userAgent;
    }


    @Override
    public <T> T a(URI uri, final ba.a_2<T> request) throws IOException
    {
        final String product = userAgent.a();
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
                Map<String, String> headers = new HashMap<>(request.c());
                headers.put("User-Agent", product);
                return headers;
            }


            @Override
            public T d(URI uri, int status, Map<String, String> headers, InputStream body) throws IOException
            {
                return request.d(uri, status, headers, body);
            }
        });
    }
}

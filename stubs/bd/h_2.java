// Stand-in for bd.h_2, a shortened DAV library class: an executor that logs each request's method, URI
// and response status, then hands it on.
package bd;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

public final class h_2<E extends ba.c_2> implements ba.c_2
{
    private final E delegate;


    public h_2(E delegate)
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
                Log.v("DavExecutor", request.a() + " " + uri + ": " + status);
                return request.d(uri, status, headers, body);
            }
        });
    }
}

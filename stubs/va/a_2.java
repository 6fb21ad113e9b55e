// Stand-in for va.a_2, a shortened HTTP library class: an executor that follows redirects (301, 302,
// 303, 307, 308 with a Location) as far as the redirect policy allows; others reach the request as they
// are.
package va;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

public final class a_2 implements ba.c_2
{
    private final ba.c_2 delegate;
    private final wa.g_2 policy;


    public a_2(ba.c_2 delegate, wa.g_2 policy)
    {
        this.delegate = delegate;
        this.policy = policy;
    }


    @Override
    public <T> T a(URI uri, final ba.a_2<T> request) throws IOException
    {
        URI current = uri;
        for (int count = 1; ; ++count)
        {
            final URI from = current;
            final int redirects = count;
            try
            {
                return delegate.a(current, new ba.a_2<T>()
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
                        String location = headers.get("Location");
                        if ((status == 301 || status == 302 || status == 303 || status == 307 || status == 308) && location != null)
                        {
                            URI to = from.resolve(location);
                            if (policy.a(from, to, redirects))
                            {
                                throw new Redirect(to);
                            }
                        }
                        return request.d(uri, status, headers, body);
                    }
                });
            }
            catch (Redirect redirect)
            {
                current = redirect.to;
            }
        }
    }


    private static final class Redirect extends IOException
    {
        final URI to;


        Redirect(URI to)
        {
            super("Redirect to " + to);
            this.to = to;
        }
    }
}

// Stand-in for ga.j_2, a shortened HTTP library class: an executor that authenticates. It sends the
// authentication registered for the server; when the server answers 401 it asks the credentials
// strategy for credentials, registers Basic authentication with them and sends the request again. If
// there are none, or the server refuses them, the request fails with fa.i_2.
package ga;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class j_2 implements ba.c_2
{
    private final ba.c_2 delegate;
    private final ma.i_2 credentials;
    private final e_2 registry;


    public j_2(ba.c_2 delegate, ma.i_2 credentials, e_2 registry)
    {
        this.delegate = delegate;
        this.credentials = credentials;
        this.registry = registry;
    }


    private static URI server(URI uri)
    {
        return URI.create(uri.getScheme() + "://" + uri.getRawAuthority() + "/");
    }


    @Override
    public <T> T a(URI uri, ba.a_2<T> request) throws IOException
    {
        try
        {
            return delegate.a(uri, new Authenticated<>(request, registry.b(server(uri))));
        }
        catch (Challenged e)
        {
            lc.a_2<p_2> userCredentials = credentials.a(new b_2(e.challenge));
            if (!userCredentials.a())
            {
                throw new fa.i_2("Authentication required at " + uri);
            }
            final String authorization = "Basic " + Base64.encodeToString(
                    (userCredentials.value().a() + ":" + userCredentials.value().b()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            registry.a(server(uri), () -> authorization);
            try
            {
                return delegate.a(uri, new Authenticated<>(request, registry.b(server(uri))));
            }
            catch (Challenged e2)
            {
                throw new fa.i_2("Credentials refused at " + uri);
            }
        }
    }


    private static final class Challenged extends IOException
    {
        final String challenge;


        Challenged(String challenge)
        {
            super("401 Unauthorized");
            this.challenge = challenge;
        }
    }


    private static final class Authenticated<T> implements ba.a_2<T>
    {
        private final ba.a_2<T> request;
        private final d_2 authentication;


        Authenticated(ba.a_2<T> request, d_2 authentication)
        {
            this.request = request;
            this.authentication = authentication;
        }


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
            if (authentication.a() != null)
            {
                headers.put("Authorization", authentication.a());
            }
            return headers;
        }


        @Override
        public T d(URI uri, int status, Map<String, String> headers, InputStream body) throws IOException
        {
            if (status == 401)
            {
                throw new Challenged(headers.get("WWW-Authenticate"));
            }
            return request.d(uri, status, headers, body);
        }
    }
}

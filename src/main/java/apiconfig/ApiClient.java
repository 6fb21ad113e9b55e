/*
 * Sends one GET per get call and returns the body of a 200 answer, read whole as UTF-8 text. The
 * resource is resolved against the API's base URI, and the request carries only the signing
 * headers. Any other status, and the two executor exception types caught here, surface as
 * IOException, so callers handle a single exception type.
 */
package apiconfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import ab.e_2;
import ab.f_2;
import ab.g_2;
import ab.i_2;
import ab.j_2;
import ab.m_2;
import body.EmptyBody;
import http.HttpExecutor;
import http.HttpRequest2;
import http.HttpResponseInfo;
import http.RequestBody;
import http.ResponseHandler;
import http.constants.HttpMethod;

/**
 * The client of the provider's API: GETs the API's JSON resources through the given executor, signed with the app's key.
 */
public final class ApiClient implements ApiConfig
{
    private final HttpExecutor executor;
    private final SigningKey signingKey;


    public ApiClient(HttpExecutor executor, SigningKey signingKey)
    {
        this.executor = executor;
        this.signingKey = signingKey;
    }


    @Override
    public String get(URI apiUri, String resource) throws IOException
    {
        final URI uri = apiUri.resolve(resource);
        try
        {
            return executor.execute(uri, new HttpRequest2<String>()
            {
                @Override
                public HttpMethod getRequestLine()
                {
                    return HttpMethod.GET;
                }


                @Override
                public g_2 getHeaders()
                {
                    // Signed over the resolved URI, the same one passed to the executor;
                    // SigningKey returns the empty headers unchanged when the key or secret is
                    // empty.
                    return signingKey.sign(uri, new NoHeaders());
                }


                @Override
                public RequestBody getBody()
                {
                    return EmptyBody.EMPTY;
                }


                @Override
                public ResponseHandler<String> selectHandler(HttpResponseInfo info) throws IOException
                {
                    // Only 200 counts as success, so 204 or any other code throws, and the body of
                    // that answer is never read.
                    if (info.getStatus().code() != 200)
                    {
                        throw new IOException("API answered " + info.getStatus().code() + " for " + uri);
                    }
                    return ApiClient::readBody;
                }
            });
        }
        catch (fa.c_2 | fa.d_2 e)
        {
            // The message carries the URI so the caller sees which resource failed, and the
            // original exception is kept as the cause.
            throw new IOException("API request to " + uri + " failed", e);
        }
    }


    /**
     * Reads until read returns -1 and decodes the bytes only at the end, so a UTF-8 character
     * split across two buffer reads stays intact.
     */
    private static String readBody(HttpResponseInfo info) throws IOException
    {
        try (InputStream in = info.getBody().openStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) >= 0; )
            {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }


    /**
     * The headers of a request that has none yet.
     */
    private static final class NoHeaders implements g_2
    {
        @Override
        public <T> e_2<List<T>> c(i_2<T> type)
        {
            return type.c(Collections.<T>emptyList());
        }


        @Override
        public <T> g_2 g(e_2<T> header)
        {
            return new m_2(this, header);
        }


        @Override
        public <T> e_2<T> i(j_2<T> type)
        {
            throw new NoSuchElementException("No header " + type.name());
        }


        @Override
        public boolean j(f_2<?> type)
        {
            return false;
        }


        @Override
        public Iterator<e_2<?>> iterator()
        {
            return Collections.emptyIterator();
        }
    }
}

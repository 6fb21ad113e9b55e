package pipeline;

import java.io.IOException;
import java.net.URI;

import entities.ExtendedEntityA;
import http.HttpExecutor;
import http.HttpRequest2;

/**
 * Sends requests through the given executor, naming the app in their User-Agent header.
 */
public final class RequestPipeline implements HttpExecutor
{
    private final HttpExecutor delegate;


    public RequestPipeline(HttpExecutor executor, ExtendedEntityA app)
    {
        this.delegate = new ta.a_2(app.product(), executor);
    }


    @Override
    public <T> T execute(URI uri, HttpRequest2<T> request) throws fa.c_2, fa.d_2, IOException
    {
        return delegate.execute(uri, request);
    }
}

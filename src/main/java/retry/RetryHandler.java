package retry;

import java.io.IOException;
import java.net.URI;

import http.HttpExecutor;
import http.HttpRequest2;
import retrypolicy.RetryCount;

/**
 * Tries a request again, up to the given count, when it fails with an IOException (a failed connection or a timeout).
 * Requests that are not idempotent are not repeated.
 */
public final class RetryHandler implements HttpExecutor
{
    private final HttpExecutor delegate;
    private final RetryCount retryCount;


    public RetryHandler(HttpExecutor delegate, RetryCount retryCount)
    {
        this.delegate = delegate;
        this.retryCount = retryCount;
    }


    @Override
    public <T> T execute(URI uri, HttpRequest2<T> request) throws fa.c_2, fa.d_2, IOException
    {
        int retries = request.getRequestLine().isIdempotent() ? retryCount.value() : 0;
        while (true)
        {
            try
            {
                return delegate.execute(uri, request);
            }
            catch (IOException e)
            {
                if (retries-- <= 0)
                {
                    throw e;
                }
            }
        }
    }
}

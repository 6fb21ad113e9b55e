// Stand-in for the HTTP library's body-limit decorator (http-essentials): the request as given, whose
// response handler reads at most the given number of bytes of the body (more fails with an IOException).
package httpresponse;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import http.HttpMethod;
import http.HttpRequest;
import http.HttpRequestEntity;
import http.HttpResponse;
import http.HttpResponseEntity;
import http.HttpResponseHandler;
import http.MediaType;
import http.RequestHeaders;
import net.jalvovia.error.ApiException;

public class ResponseBodyLimit<T> implements HttpRequest<T>
{
    private final HttpRequest<T> delegate;
    private final int limit;


    public ResponseBodyLimit(HttpRequest<T> delegate, int limit)
    {
        this.delegate = delegate;
        this.limit = limit;
    }


    @Override
    public HttpMethod getMethod()
    {
        return delegate.getMethod();
    }


    @Override
    public void updateHeaders(RequestHeaders headers)
    {
        delegate.updateHeaders(headers);
    }


    @Override
    public HttpRequestEntity requestEntity()
    {
        return delegate.requestEntity();
    }


    @Override
    public HttpResponseHandler<T> responseHandler(HttpResponse response) throws ApiException
    {
        final HttpResponse limited = limited(response);
        final HttpResponseHandler<T> handler = delegate.responseHandler(limited);
        if (handler == null)
        {
            return null;
        }
        return new HttpResponseHandler<T>()
        {
            @Override
            public T handleResponse(HttpResponse response) throws IOException, ApiException
            {
                return handler.handleResponse(limited);
            }
        };
    }


    private HttpResponse limited(final HttpResponse response)
    {
        final HttpResponseEntity entity = response.responseEntity();
        final HttpResponseEntity limitedEntity = entity == null ? null : new HttpResponseEntity()
        {
            @Override
            public InputStream contentStream() throws IOException
            {
                InputStream in = entity.contentStream();
                return in == null ? null : new LimitedStream(in, limit);
            }


            @Override
            public MediaType getContentType()
            {
                return entity.getContentType();
            }
        };
        return new HttpResponse()
        {
            @Override
            public int status()
            {
                return response.status();
            }


            @Override
            public HttpResponseEntity responseEntity()
            {
                return limitedEntity;
            }
        };
    }


    private final static class LimitedStream extends FilterInputStream
    {
        private long remaining;


        LimitedStream(InputStream in, long limit)
        {
            super(in);
            this.remaining = limit;
        }


        private int count(int read) throws IOException
        {
            if (read > 0)
            {
                remaining -= read;
                if (remaining < 0)
                {
                    throw new IOException("response body exceeds the limit");
                }
            }
            return read;
        }


        @Override
        public int read() throws IOException
        {
            int result = super.read();
            count(result < 0 ? -1 : 1);
            return result;
        }


        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException
        {
            return count(super.read(buffer, offset, count));
        }
    }
}

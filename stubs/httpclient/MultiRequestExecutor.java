// Stand-in for the HTTP library's executor over one Apache HttpClient (http-essentials' httpclient
// binding): runs each request on the same client and hands its response to the request's handler.
package httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.AbstractHttpEntity;

import http.HttpRequest;
import http.HttpRequestEntity;
import http.HttpResponse;
import http.HttpResponseEntity;
import http.HttpResponseHandler;
import http.MediaType;
import http.RequestHeaders;
import httpexecutor.OrganizerEntity;
import httpexecutor.ResponseParserFactory;
import net.jalvovia.error.ApiException;
import net.jalvovia.error.HttpException;
import net.jalvovia.error.ServerFaultException;

public class MultiRequestExecutor implements OrganizerEntity
{
    private final HttpClient client;


    MultiRequestExecutor(HttpClient client)
    {
        this.client = client;
    }


    public HttpClient getClient()
    {
        return client;
    }


    public void setFollowRedirects(boolean follow)
    {
        HttpClientParams.setRedirecting(client.getParams(), follow);
    }


    @Override
    public <T> T subscribe(URI uri, final HttpRequest<T> request, ResponseParserFactory parsers) throws ServerFaultException, ApiException,
        HttpException
    {
        final String method = request.getMethod().verb;
        final HttpRequestBase apacheRequest;
        final HttpRequestEntity body = request.requestEntity();
        if (body != null)
        {
            HttpEntityEnclosingRequestBase enclosing = new HttpEntityEnclosingRequestBase()
            {
                @Override
                public String getMethod()
                {
                    return method;
                }
            };
            AbstractHttpEntity entity = new AbstractHttpEntity()
            {
                @Override
                public boolean isRepeatable()
                {
                    return true;
                }


                @Override
                public long getContentLength()
                {
                    return body.getContentLength();
                }


                @Override
                public InputStream getContent()
                {
                    throw new UnsupportedOperationException("the body is written, not read");
                }


                @Override
                public void writeTo(OutputStream out) throws IOException
                {
                    body.writeContent(out);
                    out.flush();
                }


                @Override
                public boolean isStreaming()
                {
                    return false;
                }
            };
            if (body.getContentType() != null)
            {
                entity.setContentType(body.getContentType().toString());
            }
            enclosing.setEntity(entity);
            apacheRequest = enclosing;
        }
        else
        {
            apacheRequest = new HttpRequestBase()
            {
                @Override
                public String getMethod()
                {
                    return method;
                }
            };
        }
        apacheRequest.setURI(uri);
        request.updateHeaders(new RequestHeaders()
        {
            @Override
            public void setHeader(String name, String value)
            {
                apacheRequest.setHeader(name, value);
            }
        });

        final org.apache.http.HttpResponse apacheResponse;
        try
        {
            apacheResponse = client.execute(apacheRequest);
        }
        catch (IOException e)
        {
            throw new ApiException("can't execute " + method + " " + uri, e);
        }
        final HttpEntity responseBody = apacheResponse.getEntity();
        HttpResponse response = new HttpResponse()
        {
            @Override
            public int status()
            {
                return apacheResponse.getStatusLine().getStatusCode();
            }


            @Override
            public HttpResponseEntity responseEntity()
            {
                if (responseBody == null)
                {
                    return null;
                }
                return new HttpResponseEntity()
                {
                    @Override
                    public InputStream contentStream() throws IOException
                    {
                        return responseBody.getContent();
                    }


                    @Override
                    public MediaType getContentType()
                    {
                        Header header = responseBody.getContentType();
                        return header == null ? null : MediaType.parse(header.getValue());
                    }
                };
            }
        };
        try
        {
            HttpResponseHandler<T> handler = request.responseHandler(response);
            if (handler == null)
            {
                handler = parsers.handler(response);
            }
            return handler.handleResponse(response);
        }
        catch (IOException e)
        {
            throw new ApiException("can't read the response of " + method + " " + uri, e);
        }
        finally
        {
            if (responseBody != null)
            {
                try
                {
                    responseBody.consumeContent();
                }
                catch (IOException e)
                {
                    // the connection is dropped
                }
            }
        }
    }
}

// Stand-in for hb.a_2, a shortened DAV library class: the HTTP transport. It sends each request (any
// method, e.g. PROPFIND) over Apache HttpClient and hands the response to the request.
package hb;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

public final class a_2 implements ba.c_2
{
    @Override
    public <T> T a(URI uri, final ba.a_2<T> request) throws IOException
    {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
        try
        {
            HttpEntityEnclosingRequestBase httpRequest = new HttpEntityEnclosingRequestBase()
            {
                @Override
                public String getMethod()
                {
                    return request.a();
                }
            };
            httpRequest.setURI(uri);
            for (Map.Entry<String, String> header : request.c().entrySet())
            {
                httpRequest.setHeader(header.getKey(), header.getValue());
            }
            if (request.b() != null)
            {
                StringEntity body = new StringEntity(request.b(), "UTF-8");
                body.setContentType("application/xml; charset=utf-8");
                httpRequest.setEntity(body);
            }
            HttpResponse response = client.execute(httpRequest);
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Header header : response.getAllHeaders())
            {
                headers.put(header.getName(), header.getValue());
            }
            HttpEntity entity = response.getEntity();
            InputStream in = entity == null ? new ByteArrayInputStream(new byte[0]) : entity.getContent();
            try
            {
                return request.d(uri, response.getStatusLine().getStatusCode(), headers, in);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
    }
}

// Stand-in for ta.a_2, a shortened HTTP library class: an executor that adds a product token to the
// User-Agent header of every request (after the tokens the request has already), then hands the
// request on.
package ta;

import java.io.IOException;
import java.net.URI;

import ab.e_2;
import ab.g_2;
import ab.h_2;
import ab.j_2;
import ab.m_2;
import http.HttpExecutor;
import http.HttpRequest2;
import http.HttpResponseInfo;
import http.RequestBody;
import http.ResponseHandler;
import http.constants.HttpMethod;
import nb.x_2;

public final class a_2 implements HttpExecutor
{
    private final static j_2<String> USER_AGENT = new h_2.Singleton<String>("User-Agent", value -> value, value -> value);

    private final x_2 product;
    private final HttpExecutor delegate;


    public a_2(x_2 product, HttpExecutor delegate)
    {
        this.product = product;
        this.delegate = delegate;
    }


    @Override
    public <T> T execute(URI uri, final HttpRequest2<T> request) throws fa.c_2, fa.d_2, IOException
    {
        return delegate.execute(uri, new HttpRequest2<T>()
        {
            @Override
            public HttpMethod getRequestLine()
            {
                return request.getRequestLine();
            }


            @Override
            public g_2 getHeaders()
            {
                g_2 headers = request.getHeaders();
                String userAgent = headers.j(USER_AGENT) ? headers.i(USER_AGENT).value() + " " + product : product.toString();
                return new m_2(headers, new e_2<String>(USER_AGENT, userAgent));
            }


            @Override
            public RequestBody getBody()
            {
                return request.getBody();
            }


            @Override
            public ResponseHandler<T> selectHandler(HttpResponseInfo info) throws IOException
            {
                return request.selectHandler(info);
            }
        });
    }
}

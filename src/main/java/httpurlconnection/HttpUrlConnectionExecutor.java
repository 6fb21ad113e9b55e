/*
 * Public entry point that builds an HttpUrlConnectionClient and wraps it in two ta.a_2 layers,
 * with nb.x_2 outermost and ua.b_2.b inside; execute forwards each call to the outer layer.
 */
package httpurlconnection;

import http.HttpExecutor;
import http.HttpRequest2;

import java.io.IOException;
import java.net.URI;

public final class HttpUrlConnectionExecutor implements HttpExecutor {

	private final HttpExecutor delegate;
	
	private HttpUrlConnectionExecutor(HttpExecutor executor) {
		this.delegate = new ta.a_2(new nb.x_2("httpurlconnection-executor", "0.20"), new ta.a_2(ua.b_2.b, executor));
	}

    public HttpUrlConnectionExecutor(ConnectionFactory connectionFactory) {
        this(new HttpUrlConnectionClient(connectionFactory));
    }

	
	@Override
	public <T> T execute(URI uri, HttpRequest2<T> request) throws fa.c_2, fa.d_2, IOException {
		return delegate.execute(uri, request);
	}
}

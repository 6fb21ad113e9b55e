/*
 * Wraps another connection factory so that each connection it opens gets the stored connect and
 * read timeouts before it is returned, which means callers never receive a connection without
 * them.
 */
package timeouts;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

import httpurlconnection.ConnectionFactory;

/**
 * Gives the connections of another factory a connect timeout and a read timeout (in milliseconds).
 */
public final class TimeoutExecutor implements ConnectionFactory
{
    private final ConnectionFactory delegate;
    private final int connectTimeout;
    private final int readTimeout;


    public TimeoutExecutor(ConnectionFactory delegate, int connectTimeout, int readTimeout)
    {
        this.delegate = delegate;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }


    @Override
    public HttpURLConnection open(URI uri) throws IOException
    {
        HttpURLConnection connection = delegate.open(uri);
        // The timeouts are set before the caller connects, so they cover the connect as well;
        // HttpURLConnection takes zero as no timeout.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }
}

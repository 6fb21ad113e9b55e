/*
 * Opens a URLConnection for the URI and accepts it only as an HttpURLConnection.
 */
package connections;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

/**
 * Opens plain HttpURLConnections (http and https).
 */
public final class ConnectionFactory implements httpurlconnection.ConnectionFactory
{
    @Override
    public HttpURLConnection open(URI uri) throws IOException
    {
        // toURL throws IllegalArgumentException for a relative URI.
        URLConnection connection = uri.toURL().openConnection();
        if (!(connection instanceof HttpURLConnection))
        {
            // Schemes such as file or ftp give other connection types and end here.
            throw new IllegalArgumentException("Not an HTTP URI: " + uri);
        }
        return (HttpURLConnection) connection;
    }
}

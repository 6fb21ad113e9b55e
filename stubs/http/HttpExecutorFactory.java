// Stand-in for the HTTP library's executor factory under the name the discovery service gives it: the
// settings of the Apache HttpClient executors it makes, built by httpclient.HttpRequestClient.
package http;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;

import httpclient.HttpRequestClient;
import httpclient.MultiRequestExecutor;

public class HttpExecutorFactory
{
    private final HttpRequestClient builder = new HttpRequestClient();
    private boolean debug;


    public HttpExecutorFactory()
    {
        builder.registerScheme(new BasicSchemeFactory(), true);
        builder.registerScheme(new DigestSchemeFactory(), false);
    }


    public void setUserAgent(String userAgent)
    {
        builder.setUserAgent(userAgent);
    }


    /**
     * Whether the executors log their requests (the library's wire log; the clients here log as Apache
     * HttpClient's own logging is set).
     */
    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }


    /**
     * Makes an executor over a new client that trusts the system's certificates.
     */
    public MultiRequestExecutor createExecutor() throws NoSuchAlgorithmException, KeyStoreException
    {
        builder.setKeyStore(null);
        try
        {
            return builder.build();
        }
        catch (IOException e)
        {
            throw new KeyStoreException(e);
        }
    }
}

// Stand-in for the HTTP library's Apache HttpClient factory (http-essentials' httpclient binding): the
// settings (auth schemes, user agent, cookies, trust store, host name verifier) of the clients it builds.
package httpclient;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpRequestClient
{
    private final Map<AuthSchemeFactory, Boolean> authSchemes = new LinkedHashMap<AuthSchemeFactory, Boolean>(4);
    private String userAgent;
    private boolean cookiesEnabled = true;
    private SSLSocketFactory sslSocketFactory;
    private X509HostnameVerifier hostnameVerifier;


    /**
     * Registers an authentication scheme with the clients built (the preference flag is kept, the clients
     * choose among the schemes the server offers in their own order).
     */
    public void registerScheme(AuthSchemeFactory factory, boolean preferred)
    {
        authSchemes.put(factory, preferred);
    }


    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }


    public void setCookiesEnabled(boolean enabled)
    {
        this.cookiesEnabled = enabled;
    }


    /**
     * The trust store of https connections, null for the system's.
     */
    public void setKeyStore(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
    {
        if (keyStore == null)
        {
            sslSocketFactory = null;
            return;
        }
        try
        {
            sslSocketFactory = new SSLSocketFactory(keyStore);
        }
        catch (KeyManagementException e)
        {
            throw new KeyStoreException(e);
        }
        catch (UnrecoverableKeyException e)
        {
            throw new KeyStoreException(e);
        }
    }


    public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
    {
        this.hostnameVerifier = hostnameVerifier;
    }


    public MultiRequestExecutor build() throws IOException
    {
        HttpParams params = new BasicHttpParams();
        if (userAgent != null)
        {
            HttpProtocolParams.setUserAgent(params, userAgent);
        }
        SSLSocketFactory ssl = sslSocketFactory != null ? sslSocketFactory : SSLSocketFactory.getSocketFactory();
        if (hostnameVerifier != null)
        {
            ssl.setHostnameVerifier(hostnameVerifier);
        }
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", ssl, 443));
        DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
        for (Map.Entry<AuthSchemeFactory, Boolean> scheme : authSchemes.entrySet())
        {
            String name = scheme.getKey().newInstance(params).getSchemeName();
            client.getAuthSchemes().register(name, scheme.getKey());
        }
        if (!cookiesEnabled)
        {
            client.removeRequestInterceptorByClass(RequestAddCookies.class);
            client.removeResponseInterceptorByClass(ResponseProcessCookies.class);
        }
        return new MultiRequestExecutor(client);
    }
}

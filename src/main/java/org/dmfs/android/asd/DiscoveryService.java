package org.dmfs.android.asd;

import android.accounts.AuthenticatorException;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.IBinder;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import auth.AuthMethod;
import auth.AuthMethodProvider;
import auth.AuthTokenException;
import auth.SecretStore;
import app.discovery.AuthFuture;
import app.discovery.Discoverer;
import app.discovery.DiscoveryBinder;
import app.discovery.LoginInfo;
import app.provider.Handler2;
import app.provider.HandlerConfig;
import app.provider.ProviderInfo2;

import http.HttpExecutorFactory;
import httpclient.MultiRequestExecutor;

import org.apache.http.impl.client.AbstractHttpClient;

import resources.ResourceLoader;
import xmlconfig.ConfigParser;
import xmlconfig.ParseContext;

/**
 * A service that can do autodiscovery.
 *
 */
public class DiscoveryService extends Service implements Discoverer
{
    /**
     * Stays empty unless onCreate finds and parses the handler config named in the service
     * metadata.
     */
    private List<HandlerConfig> handlers = Collections.emptyList();
    /**
     * Always set in onCreate, even if handler config parsing failed.
     */
    private HttpExecutorFactory client;

    /**
     * Hands out this service instance directly to binders in the same process.
     */
    private IBinder binder = new DiscoveryBinder()
    {
        @Override
        public Discoverer getService()
        {
            return DiscoveryService.this;
        }
    };


    @Override
    public String getProviderName(String emailAddress)
    {
        String domain = getDomain(emailAddress);

        // Handlers are asked in config order, each freshly created; the first non-null name wins,
        // otherwise null is returned.
        for (HandlerConfig hConfig : handlers)
        {
            Handler2 handler = hConfig.createHandler(this);
            String name = handler.resolveName(domain);
            if (name != null)
            {
                return name;
            }
        }

        return null;
    }


    /**
     * Performs the discovery and notifies the listener about the discovered ProviderInfos.
     *
     * @param authFuture
     *         an optional future that provides the credentials. This argument may be <code>null</code>.
     * @param listener
     *         A {@link Handler2.Listener} that is notified about the results.
     */
    @Override
    public void discover(AuthFuture authFuture, Handler2.Listener listener) throws InterruptedException, TimeoutException, AuthTokenException, AuthenticatorException
    {
        // Stays false unless some handler reports it handled the result; then the onResult
        // fallback below is skipped.
        boolean done = false;
        try
        {
            // prepare client info
            MultiRequestExecutor requestExecutor = client.createExecutor();

            // A TimeoutException from the 30s wait propagates to the caller and also skips the
            // onResult fallback.
            if (authFuture != null)
            {
                // wait up to 30s for the credentials
                LoginInfo loginInfo = authFuture.get(30, TimeUnit.SECONDS);
                AuthMethod authMethod = SecretStore.forTokenType(this, loginInfo.authType).getSyncAuthenticatorForSecret(this, loginInfo.secret);

                // if the auth method can provide credentials, let it set up the HttpClient
                if (authMethod instanceof AuthMethodProvider)
                {
                    ((AuthMethodProvider) authMethod).httpAuthenticator(this).configure((AbstractHttpClient) requestExecutor.getClient());
                }
            }

            // for each handler
            for (HandlerConfig hConfig : handlers)
            {
                // |= never short-circuits, so every handler runs even after an earlier one
                // returned true.
                Handler2 handler = hConfig.createHandler(this);
                // run the check chain
                done |= handler.handle(requestExecutor, authFuture, listener);
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (KeyStoreException e)
        {
            e.printStackTrace();
        }

        // Also reached after a key store or algorithm error, so the listener still gets one
        // result.
        if (!done)
        {
            listener.onResult(authFuture);
        }
    }


    @Override
    public String getDomain(String emailAddress)
    {
        int p = emailAddress.indexOf('@');
        // Null for no '@', a trailing '@', or no '.' anywhere in the address; otherwise the text
        // after the first '@'.
        if (p < 0 || p == emailAddress.length() - 1)
        {
            return null;
        }
        else if (emailAddress.indexOf('.') < 0)
        {
            return null;
        }

        return emailAddress.substring(p + 1);
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // look up the metadata key of this services ServiceInfo
            int configRes = getPackageManager().getServiceInfo(new ComponentName(this, DiscoveryService.class), PackageManager.GET_META_DATA).metaData
                .getInt("org.dmfs.asd.HANDLER_CONFIG", 0);
            // 0 is the metadata default, meaning no handler config is declared.
            if (configRes != 0)
            {
                // the handler config is available, so parse the handler config document and inflate the handlers.
                XmlResourceParser xml = getResources().getXml(configRes);
                ConfigParser parser = new ConfigParser(xml, new ResourceLoader(this, null));
                parser.addScope(ProviderInfo2.SCOPE);
                handlers = parser.parseList(HandlerConfig.HANDLER_LIST_TYPE, null, new ParseContext());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        client = new HttpExecutorFactory();
        client.setUserAgent("autodiscovery");
        client.setDebug(false);
    }
}

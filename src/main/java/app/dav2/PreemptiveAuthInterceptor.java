/*
 * Installs an auth scheme and credentials into the HttpClient target auth state before the server
 * challenges, so the first request already carries authentication. It reads the auth state, target
 * host and credentials provider from the execution context, and acts only when no scheme is set
 * yet.
 */
package app.dav2;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * This interceptor defines, how to create an authentication module for the first request when using preemptive authentication.
 */
public class PreemptiveAuthInterceptor implements HttpRequestInterceptor
{
    private final AuthSchemeFactory authSchemeFactory;


    /**
     * Creates a new preemptive authentication module with the given {@link AuthSchemeFactory}.
     *
     * @param authSchemeFactory The auth module factory.
     */
    public PreemptiveAuthInterceptor(final AuthSchemeFactory authSchemeFactory)
    {
        super();
        this.authSchemeFactory = authSchemeFactory;
    }


    @Override
    public void process(final HttpRequest request, final HttpContext context)
    {
        // A null factory turns preemptive authentication off.
        if (this.authSchemeFactory == null)
        {
            return;
        }

        AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
        // A scheme already chosen, for example after an earlier challenge, is left untouched.
        if (authState.getAuthScheme() == null)
        {
            HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
            CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);

            // Credentials are matched by the target's host name and port.
            Credentials credentials = credsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
            if (credentials != null)
            {
                // Any Authorization header already on the request is dropped, so the one produced
                // from the new scheme is not sent twice.
                request.removeHeaders("Authorization");
                authState.setAuthScheme(this.authSchemeFactory.newInstance(request.getParams()));
                authState.setCredentials(credentials);
            }
        }
    }
}

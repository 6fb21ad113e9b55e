package app.dav2;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import app.dav.DavGetRequest;
import app.dav.DavMethod;
import app.dav.DavPropFind;
import errors.AuthFailureException;
import errors.ProcessingException;
import functions.Transformer;
import httpauth.ClientConfigurer;
import iterables.IteratorIterable;
import iterables.MappedIterable;
import logging.Logger;
import org.dmfs.webdav.MultiStatusHandlers;
import resolver.TokenResolver;
import tokenizer.CharTokenizer;
import util.CertificateUtils;
import webdav.CurrentUserPrincipalProperty;
import webdav.DavProperty;
import webdav.DavResponse;
import webdav.MultistatusCallback;
import webdav.ResourceTypeProperty;
import webdav.TextProperty;

public abstract class DavClient2
{
    private static final Set<String> noGzipMethods = CertificateUtils.asSet("OPTIONS", "HEAD", "DELETE", "PUT");

    protected static final String[] discoveryPaths = new String[] {
            "/.well-known/carddav/",
            "/",
            "/SOGo/dav/",
            "/groupdav.php/",
            "/.well-known/caldav/",
            "/dav/"
    };

    protected final DefaultHttpClient httpClient;
    private final HttpContext context = new BasicHttpContext();

    protected URI baseUri;

    protected MultiStatusHandlers config;
    private HttpParams params;

    private CustomTrustManager trustStore;

    private boolean preemptiveAuth = false;

    protected String userAgent = null;

    protected boolean readOnly = true;

    private final Set<String> redirectLocations = new HashSet<String>();
    private int redirectsLeft = 5;
    protected List<String> principalUrls = new ArrayList<String>();

    // member vars for rate limiting
    private long lastRequestTime = 0L;
    private long minRequestInterval = 0L;
    private String customPropName = null;
    private String customPropNamespace = null;
    private String customPropValue = null;


    private HttpRequestInterceptor authInterceptor;


    /**
     * A request interceptor that adds "Accept-Encoding: gzip" to all requests
     * to indicate the client accepts gzip content encoding. If a request
     * already has a "Accept-Encoding" header, nothing is done.
     */
    HttpRequestInterceptor acceptGzipInterceptor = new HttpRequestInterceptor()
    {
        public void process(HttpRequest request, HttpContext context) {
            if (!request.containsHeader("Accept-Encoding")
                    && !DavClient2.noGzipMethods.contains(request.getRequestLine().getMethod())) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    };

    /**
     * A response interceptor that applies gzip content decoding for any
     * response with "Content-Encoding: gzip" header.
     */
    HttpResponseInterceptor gzipDecodeInterceptor = new HttpResponseInterceptor()
    {
        public void process(HttpResponse response, HttpContext context) {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return;
            }

            Header contentEncoding = entity.getContentEncoding();
            if (contentEncoding == null) {
                return;
            }

            for (HeaderElement encoding : contentEncoding.getElements()) {
                if (encoding.getName().equalsIgnoreCase("gzip")) {
                    response.setEntity(new GzipResponseEntity(response.getEntity()));
                    return;
                }
            }
        }
    };

    /**
     * An entity wrapper that replaces {@link #getContent()} by a gzip content
     * decoding stream. It makes sure {@link #getContentLength()} returns -1,
     * because length of the content stream is no more related to the original
     * content length.
     */
    private static class GzipResponseEntity extends HttpEntityWrapper
    {
        public GzipResponseEntity(HttpEntity wrappedEntity) {
            super(wrappedEntity);
        }

        @Override
        public InputStream getContent() throws IllegalStateException, IOException {
            return new GZIPInputStream(super.wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            return -1;
        }
    }

    public DavClient2(String baseUri)
    {
        this(baseUri, true);
    }


    public DavClient2(String baseUri, boolean interceptors)
    {
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        try
        {
            // set up the trust manager
            trustStore = new CustomTrustManager(null);
            TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(trustStore);

            // set up https
            schemeRegistry.register(new Scheme("https", tlsSocketFactory, 443));

        }
        catch (NoSuchAlgorithmException e)
        {
            // https stays unregistered
        }
        catch (KeyStoreException e)
        {
            // https stays unregistered
        }

        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // create HTTP parameters (use defaults)
        params = new BasicHttpParams();

        SingleClientConnManager cm = new SingleClientConnManager(params, schemeRegistry);

        httpClient = new DefaultHttpClient(cm, params);
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpConnectionParams.setConnectionTimeout(params, 30000);

        AuthParams.setCredentialCharset(params, "UTF-8");
        this.baseUri = URI.create(baseUri.endsWith("/") ? baseUri : baseUri + "/");

        /*
         * Disable automatic redirect handling, redirects are handled in execute().
         */
        httpClient.setRedirectHandler(new RedirectHandler()
        {

            public boolean isRedirectRequested(HttpResponse response, HttpContext context)
            {
                return false;
            }


            public URI getLocationURI(HttpResponse response, HttpContext context)
            {
                return null;
            }
        });

        AuthSchemeRegistry authRegistry = new AuthSchemeRegistry();

        authRegistry.register(AuthPolicy.BASIC, new BasicSchemeFactory());

        // Supply custom version of the Digest auth module
        authRegistry.register(AuthPolicy.DIGEST, new CustomAuthSchemeFactory());

        // add the gzip interceptors, unless a *.secureserver.net server is in use
        if (interceptors & !this.baseUri.getHost().endsWith("secureserver.net"))
        {
            httpClient.addRequestInterceptor(acceptGzipInterceptor);
            httpClient.addResponseInterceptor(gzipDecodeInterceptor);
        }

        // split any WWW-Authenticate headers that contain more than one value
        httpClient.addResponseInterceptor(wwwAuthSplitInterceptor);


        httpClient.setAuthSchemes(authRegistry);

        // enable client side rate limiting for yahoo
        if (this.baseUri.getHost().endsWith("yahoo.com"))
        {
            this.minRequestInterval = 2800L;
            this.lastRequestTime = SystemClock.elapsedRealtime();
            Logger.info("org.dmfs.dav.Dav", "enabling connection rate limiting for Yahoo");

            // enable preemptive authentication for yahoo
            setPreemptiveAuth(true);
        }

        this.config = new MultiStatusHandlers(new ClientSettings());

    }


    /**
     * execute a http request, and try up to three times if some common exception occurs.
     *
     * @param request
     * @return The response received.
     * @throws IOException
     * @throws CertificateValidationException
     * @throws NoHttpResponseException
     * @throws SSLException
     * @throws SSLProtocolException
     * @throws SocketException
     * @throws SocketTimeoutException
     * @throws ConnectTimeoutException
     */
    private HttpResponse executeWithRetry(DavMethod request) throws ConnectTimeoutException, SocketTimeoutException, SocketException, UnknownHostException, SSLProtocolException, SSLException, CertificateValidationException, NoHttpResponseException, IOException
    {
        int retry = 3;
        while (true)
        {
            if (minRequestInterval > 0L)
            {
                throttle();
            }

            IOException savedException;
            try
            {
                // clean up cookies
                httpClient.getCookieStore().clear();
                return httpClient.execute(request, context);
            }
            catch (ConnectTimeoutException e)
            {
                // failed to establish a connection
                savedException = e;
                if (retry <= 1)
                {
                    throw e;
                }
            }
            catch (SocketTimeoutException e)
            {
                // no response received within http.socket.timeout
                savedException = e;
                if (retry <= 1)
                {
                    throw e;
                }
            }
            catch (SocketException e)
            {
                // may happen if the server resets the connection for some reason
                savedException = e;
                if (retry <= 1)
                {
                    Logger.e("org.dmfs.dav.Dav", "socket exception", e);
                    throw e;
                }
            }
            catch (UnknownHostException e)
            {
                // can not resolve hostname
                savedException = e;
                if (retry <= 1)
                {
                    throw e;
                }
            }
            catch (CertificateValidationException e)
            {
                throw e;
            }
            catch (SSLHandshakeException e)
            {
                // something went wrong during SSL handshake
                savedException = e;
                if (retry <= 1)
                {
                    Logger.e("org.dmfs.dav.Dav", "SSL Error", e);
                    throw e;
                }

                // enable legacy mode on our socket unless the certificate was rejected
                if (!(e.getCause() instanceof CertificateException))
                {
                    Scheme httpsScheme = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");

                    if (httpsScheme != null)
                    {
                        SocketFactory factory = httpsScheme.getSocketFactory();

                        if (factory instanceof TlsSocketFactory)
                        {
                            ((TlsSocketFactory) factory).setLegacyMode(true);
                        }
                    }
                }
            }
            catch (SSLProtocolException e)
            {
                savedException = e;
                if (retry <= 1)
                {
                    Logger.e("org.dmfs.dav.Dav", "SSL Error 2", e);
                    throw e;
                }

                // enable legacy mode on our socket unless the certificate was rejected
                if (!(e.getCause() instanceof CertificateException))
                {
                    Scheme httpsScheme = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");

                    if (httpsScheme != null)
                    {
                        SocketFactory factory = httpsScheme.getSocketFactory();

                        if (factory instanceof TlsSocketFactory)
                        {
                            ((TlsSocketFactory) factory).setLegacyMode(true);
                        }
                    }
                }
            }
            catch (SSLException e)
            {
                savedException = e;
                if (retry <= 1 || e.getCause() instanceof CertificateException)
                {
                    Logger.e("org.dmfs.dav.Dav", "SSL Error 3", e);
                    throw e;
                }

                // enable legacy mode on our socket, but not on the first attempt
                if (retry < 3)
                {
                    Scheme httpsScheme = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");

                    if (httpsScheme != null)
                    {
                        SocketFactory factory = httpsScheme.getSocketFactory();

                        if (factory instanceof TlsSocketFactory)
                        {
                            ((TlsSocketFactory) factory).setLegacyMode(true);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // Connection interrupted / reset / broken
                savedException = e;
                if (retry <= 1)
                {
                    throw e;
                }
            }

            Logger.e("org.dmfs.dav.Dav", "connection error - trying again", savedException);
            retry--;
        }
    }


    /**
     * Replace the {token} placeholders in the template by the values returned by the resolver. "{}" is replaced by "{",
     * unresolved tokens are kept unchanged.
     *
     * @param template
     * @param varResolver
     */
    public static String expandTokens(String template, TokenResolver varResolver)
    {
        if (varResolver == null || template == null)
        {
            return template;
        }
        int len = template.length();
        StringBuilder tokenized = new StringBuilder(len + 64);

        int last = 0;
        int current = 0;

        while ((current = template.indexOf('{', last)) >= 0)
        {
            tokenized.append(template.substring(last, current));
            if (current == len - 1)
            {
                // template ends with '{'
                // break here, so it can be appended to the stringBuilder
                last = current;
                break;
            }
            if (template.charAt(current + 1) == '}')
            {
                // ignore escaped tokens
                tokenized.append('{');
                last = current + 2;
                continue;
            }

            last = template.indexOf('}', current + 1);

            if (last < 0)
            {
                throw new IllegalArgumentException("invalid token string '" + template + "'");
            }
            String var = template.substring(current + 1, last);
            String resolved;
            if ((resolved = varResolver.resolve(var)) != null)
            {
                tokenized.append(resolved);
            }
            else
            {
                // append unresolved tokens unchanged
                tokenized.append('{').append(var).append('}');
            }
            last++;
        }
        // use remaining string without braces
        return tokenized.append(template.substring(last)).toString();
    }


    /**
     * check if we need to limit the connection rate and wait if necessary
     */
    private void throttle()
    {
        if (minRequestInterval > 0L && lastRequestTime != 0L)
        {
            long now = SystemClock.elapsedRealtime();
            long nextRequestTime = lastRequestTime + minRequestInterval;

            if (now < nextRequestTime)
            {
                Logger.info("org.dmfs.dav.Dav", "limiting connection rate!");
                SystemClock.sleep(nextRequestTime - now);
            }
        }

        lastRequestTime = SystemClock.elapsedRealtime();
    }


    /**
     * Set this to <code>true</code> to enable preemptive authentication. Preemptive authentication may be required in
     * some rare cases when the server fails to reply with a 401 reply for unauthenticated requests (e.g. yahoo).
     *
     * @param preemptiveAuth
     *         <code>true</code> to enable preemptive authentication, <code>false</code> to disable it.
     */
    public void setPreemptiveAuth(boolean preemptiveAuth)
    {
        if (preemptiveAuth == this.preemptiveAuth)
        {
            // nothing to be done
            return;
        }

        if (preemptiveAuth && authInterceptor != null)
        {
            httpClient.addRequestInterceptor(authInterceptor, 0);
            this.preemptiveAuth = true;
            Logger.info("org.dmfs.dav.Dav", "enabling preemptive Authentication");
        }
        if (!preemptiveAuth)
        {
            httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
            this.preemptiveAuth = false;
        }
    }


    /**
     * Set the {@link AuthSchemeFactory} used for preemptive authentication.
     *
     * @param authFactory
     *         The {@link AuthSchemeFactory}, may be <code>null</code>.
     * @param preemptive
     *         <code>true</code> to enable preemptive authentication if possible.
     */
    public void setAuthSchemeFactory(AuthSchemeFactory authFactory, boolean preemptive)
    {
        httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
        this.preemptiveAuth = false;
        authInterceptor = authFactory != null ? new PreemptiveAuthInterceptor(authFactory) : null;
        setPreemptiveAuth(preemptive && authFactory != null);
    }


    public void setProxy(HttpHost proxy)
    {
        if (proxy != null)
        {
            Logger.info("org.dmfs.dav.Dav", "using proxy: " + proxy.getHostName() + ":" + proxy.getPort());
        }
        ConnRouteParams.setDefaultProxy(params, proxy);
    }


    /**
     * Set a timeout in seconds to wait for server responses. <code>timeout</code> must be larger than 0 and smaller than
     * 10000. Any request that takes longer will be aborted in order to prevent the application from blocking indefinitely.
     * <p>
     * If a timeout occurs an exception derived from {@link SocketTimeoutException} will be thrown.
     * <p>
     * This settings applies to the DavClient on which it was called and will be inherited by all requests started from this
     * DavClient.
     *
     * @param timeout
     *         Timeout in seconds. Must be larger than 0 and smaller than 10000.
     */
    public void setSocketTimeout(int timeout)
    {
        if (timeout > 0 && timeout < 10000)
        {
            HttpConnectionParams.setSoTimeout(params, timeout * 1000);
        }
        else
        {
            Logger.info("org.dmfs.dav.Dav", "ignoring new socket timeout value: " + timeout);
        }
    }


    /**
     * Set the user agent for this DavClient.
     *
     * @param userAgent
     *         The new user agent.
     */
    public void setUserAgent(String userAgent, TokenResolver clientInfo)
    {
        if (clientInfo != null)
        {
            // replace placeholders if necessary
            userAgent = DavClient2.expandTokens(userAgent, clientInfo);
        }

        this.userAgent = userAgent;
        HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
    }


    /**
     * Add a certificate to the https trust store.
     *
     * @param certificate
     *         The {@link X509Certificate} to add to the trust store.
     */
    public void addServerCertificate(X509Certificate certificate)
    {
        Scheme httpsScheme = httpClient.getConnectionManager().getSchemeRegistry().get("https");
        if (httpsScheme != null)
        {
            ((TlsSocketFactory) httpsScheme.getSocketFactory()).getTrustManager().addTrustedCertificate(certificate);
        }

    }


    public void reset()
    {
        // nothing to do here
    }


    public void addRequestInterceptor(HttpRequestInterceptor interceptor)
    {
        httpClient.addRequestInterceptor(interceptor);
    }


    /**
     * Use this method to add advanced HTTP client configuration like setting proxies, SSL parameters etc.
     */
    public void configureClient(ClientConfigurer<AbstractHttpClient> configurer)
    {
        configurer.configure(httpClient);
    }


    public void setCustomProperty(String propertyName, String namespace)
    {
        this.customPropName = propertyName;
        this.customPropNamespace = namespace;
    }



    /**
     * Shut down the connection manager of this client.
     */
    public void shutdown2()
    {
        httpClient.getConnectionManager().shutdown();
    }


    public void disableReadOnly()
    {
        readOnly = false;
    }


    /**
     * Execute a request and handle its response.
     *
     * @param request
     *         The {@link DavMethod} doing the job.
     * @return <code>true</code> if the response was handled successfully, <code>false</code> otherwise.
     * @throws ProcessingException
     * @throws AuthFailureException
     * @throws CertificateValidationException
     * @throws SSLException
     * @throws SSLProtocolException
     * @throws SocketException
     * @throws SocketTimeoutException
     * @throws ConnectTimeoutException
     */
    public boolean execute(DavMethod request) throws ConnectTimeoutException, SocketTimeoutException, SocketException, SSLProtocolException, SSLException, CertificateValidationException, AuthFailureException, ProcessingException, IOException
    {
        if (readOnly && request.modifiesServer())
        {
            throw new AuthFailureException("dav client is set to read only");
        }
        HttpResponse response = executeWithRetry(request);
        HttpEntity entity;

        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == 401 && !response.getStatusLine().getReasonPhrase().contains("Not Found"))
        {
            // handle the authentication error
            if ((entity = response.getEntity()) != null)
            {
                // consume the response if necessary
                entity.consumeContent();
            }
            resetRedirects();
            throw new ProcessingException();
        }
        else if (statusCode == 401 && !preemptiveAuth)
        {
            // CommuniGate Pro servers appear to require premptive
            // authentication to work properly
            // If we get a 401 response it is likely that the server will
            // accept the request with preemptive
            // authentication... but just in case *wink*, try retrying it, if
            // preemptive authentication wasn't tried first.
            if ((entity = response.getEntity()) != null)
            {
                // consume the response if necessary
                entity.consumeContent();
            }
            Logger.d("org.dmfs.dav.Dav",
                    "CommuniGate Pro authentication Bug triggered - using preemptive authentication");
            setPreemptiveAuth(true);
            return execute(request);
        }
        else if (statusCode == 401 && preemptiveAuth)
        {
            // we have already tried preemptive authentication. It seems to fail.
            if ((entity = response.getEntity()) != null)
            {
                // consume the response if necessary
                entity.consumeContent();
            }
            resetRedirects();
            return false;
        }
        else if (statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307)
        {
            if (redirectsLeft-- <= 0)
            {
                resetRedirects();
                throw new ClientProtocolException("too many redirects");
            }

            // follow redirect url
            String location = response.getFirstHeader("Location").getValue();
            if (redirectLocations.contains(location))
            {
                // redirect loop detected
                resetRedirects();
                throw new ClientProtocolException("redirect loop detected");
            }
            else
            {
                redirectLocations.add(location);
            }

            // consume the response entity (if present)
            if ((entity = response.getEntity()) != null)
            {
                entity.consumeContent();
            }

            ((HttpRequestBase) request).setURI(((HttpRequestBase) request).getURI().resolve(location));
            Logger.verbose("org.dmfs.dav.Dav", "following redirect to " + ((HttpRequestBase) request).getURI().toString());
            return execute(request);
        }
        else
        {
            // successfull request, reset redirection counter
            resetRedirects();

            return request.handleResponse(response);
        }
    }


    /**
     * Starts the redirect count and the loop check afresh for the next request.
     */
    private void resetRedirects()
    {
        redirectsLeft = 5;
        redirectLocations.clear();
    }


    /**
     * Download an entity from the specified Url. The data will be returned in a byte array.
     *
     * @param url
     *         The url to get.
     * @return A byte array containing the entity, or <code>null</code> if the download failed.
     * @throws AuthFailureException
     * @throws SSLProtocolException
     * @throws SocketException
     * @throws SocketTimeoutException
     * @throws ConnectTimeoutException
     */
    public byte[] download(String url) throws ConnectTimeoutException, SocketTimeoutException, SocketException, SSLProtocolException, SSLException, CertificateValidationException, AuthFailureException, ProcessingException, IOException
    {
        DavMethod get = new DavGetRequest(url);

        if (execute(get))
        {
            HttpEntity entity = get.getEntity();
            if (entity != null)
            {
                InputStream is = entity.getContent();

                // read the entity
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                byte[] buffer = new byte[16 * 1024];

                int read = 0;
                while ((read = is.read(buffer, 0, buffer.length)) != -1)
                {
                    os.write(buffer, 0, read);
                }

                // flush the output stream buffer
                os.flush();
                // close the input stream
                is.close();
                // return the byte array recorded from the output stream
                return os.toByteArray();
            }
        }
        else if (get.getEntity() != null)
        {
            // the failed request's body is left unread: read it, so the connection is free for the next request
            get.getEntity().consumeContent();
        }
        return null;
    }


    public String getAuthSchemeName()
    {
        AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
        if (authState == null)
        {
            return null;
        }
        AuthScheme authScheme = authState.getAuthScheme();
        if (authScheme == null)
        {
            return null;
        }

        return authScheme.getSchemeName();
    }


    public String getCustomPropValue()
    {
        return customPropValue;
    }


    public String getDisplayName() throws IOException, AuthFailureException, ProcessingException
    {
        // send a propfind request to baseUri to get the displayname
        DavPropFind propFind = new DavPropFind(baseUri);
        TextProperty displayName = new TextProperty("displayname");
        propFind.setDepth(0);
        propFind.addProperty(displayName);

        if (execute(propFind))
        {
            return displayName.getText();
        }

        return null;
    }


    /**
     * Try to discover the current users' principal URLs, based on the current base uri.
     *
     * @return A {@link Set} or principal URLs.
     */
    public Set<String> discoverPrincipals(List<String> urls) throws IOException, AuthFailureException, ProcessingException
    {
        if (urls == null)
        {
            urls = Arrays.asList(discoveryPaths);
        }

        for (String url : urls)
        {
            try
            {
                Set<String> principals = queryCurrentUserPrincipal(url);
                if (principals != null && principals.size() > 0)
                {
                    this.principalUrls.clear();
                    this.principalUrls.addAll(principals);
                    return principals;
                }
            }
            catch (NoHttpResponseException e)
            {
                // ignore this exception and continue with next url
            }
        }

        return Collections.emptySet();
    }


    /**
     * Request a List of URLS pointing to the current users' principal based on the given <code>url</code>.
     *
     * @param url
     *         The URL to query.
     * @return A {@link Set} containing the principal URLs.
     */
    public Set<String> queryCurrentUserPrincipal(String url) throws IOException, AuthFailureException, ProcessingException
    {
        DavPropFind propFind = new DavPropFind(baseUri.resolve(url));
        Logger.verbose("org.dmfs.dav.Dav", "get principal " + url);
        propFind.setDepth(0);
        final CurrentUserPrincipalProperty principalProperty = (CurrentUserPrincipalProperty) DavProperty
                .create(CurrentUserPrincipalProperty.getPropertyName(), "DAV:");
        propFind.addProperty(principalProperty);
        propFind.addProperty(DavProperty.create(ResourceTypeProperty.getPropertyName(), "DAV:"));
        if (!TextUtils.isEmpty(customPropName) && !TextUtils.isEmpty(customPropNamespace))
        {
            propFind.addProperty(DavProperty.create(customPropName, customPropNamespace));
        }

        final Set<String> principals = new HashSet<String>();
        propFind.setFilter(new MultistatusCallback()
        {
            @Override
            public boolean onResponse(DavResponse response)
            {

                CurrentUserPrincipalProperty principalProperty = (CurrentUserPrincipalProperty) response.getProperty("current-user-principal", "DAV:");

                if (!TextUtils.isEmpty(customPropName) && !TextUtils.isEmpty(customPropNamespace))
                {
                    TextProperty customProp = (TextProperty) response.getProperty(customPropName, customPropNamespace);
                    if (customProp != null)
                    {
                        customPropValue = customProp.getText();
                    }
                }

                if (principalProperty != null && !principalProperty.isUnauthenticated())
                {
                    URI baseUri = response.getHref();
                    for (String principal : principalProperty.getHrefs())
                    {
                        Logger.info("org.dmfs.dav.Dav", "found principal: " + principal);
                        principals.add(baseUri.resolve(principal).toASCIIString());
                    }

                    ResourceTypeProperty resourceTypeProperty = (ResourceTypeProperty) response.getProperty("resourcetype", "DAV:");
                    if (principals.size() == 0 && resourceTypeProperty != null && resourceTypeProperty.hasProperty("DAV::principal"))
                    {
                        String principalUrl = baseUri.toString();
                        // skip urls that are already known, with or without a trailing slash
                        if (principalUrl != null && !principals.contains(principalUrl)
                                && !principals.contains(principalUrl.substring(0, principalUrl.length() - 1))
                                && !principals.contains(principalUrl + "/"))
                        {
                            Logger.info("org.dmfs.dav.Dav", "found principal " + principalUrl);
                            principals.add(principalUrl);
                        }
                    }
                    // found, now stop searching
                    return true;
                }
                else
                {
                    // fall back to the resource type of the response
                    ResourceTypeProperty resourceTypeProperty = (ResourceTypeProperty) response.getProperty("resourcetype", "DAV:");
                    if (principals.size() == 0 && resourceTypeProperty != null
                            && resourceTypeProperty.hasProperty("DAV::principal"))
                    {
                        String principal = response.getHref().toString();
                        // skip urls that are already known, with or without a trailing slash
                        if (principal != null && !principals.contains(principal)
                                && !principals.contains(principal.substring(0, principal.length() - 1))
                                && !principals.contains(principal + "/"))
                        {
                            Logger.info("org.dmfs.dav.Dav", "found principal " + principal);
                            principals.add(principal);
                        }
                    }
                    // this is not a principal
                    return false;
                }
            }
        });

        if (execute(propFind))
        {
            if (principalProperty.isUnauthenticated())
            {
                // enable preemptive authentication and try again
                Logger.info("org.dmfs.dav.Dav", "got 'unauthenticated' response, trying preemptive authentication");
                setPreemptiveAuth(true);

                if (!execute(propFind) && !principalProperty.isUnauthenticated())
                {
                    // give up
                    return null;
                }
            }
            return principals;
        }
        else
        {
            Logger.verbose("org.dmfs.dav.Dav", "could not locate current user principal at " + url);
            return null;
        }
    }


    public String getUserAgent()
    {
        return userAgent;
    }


    public List<String> getPrincipalUrls()
    {
        return principalUrls;
    }


    public void setCredentials(String username, String password)
    {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
        credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
        httpClient.setCredentialsProvider(credentialsProvider);
    }


    public void setHostnameVerifier(X509HostnameVerifier verifier)
    {

        SocketFactory factory = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        if (factory instanceof TlsSocketFactory)
        {
            ((TlsSocketFactory) factory).setHostnameVerifier(verifier);
        }
    }


    /**
     * Set the {@link KeyStore} of the https socket factory.
     *
     * @param keyStore
     *         The {@link KeyStore} to use.
     */
    public void setKeyStore(KeyStore keyStore)
    {
        SocketFactory factory = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        if (factory instanceof TlsSocketFactory)
        {
            try
            {
                ((TlsSocketFactory) factory).setKeyStore(keyStore);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new IllegalArgumentException("unable to use the key store", e);
            }
            catch (KeyStoreException e)
            {
                throw new IllegalArgumentException("unable to use the key store", e);
            }
        }
    }


    /**
     * Disable all server certificate validity checks for this {@link DavClient2}. This method is intended for debugging use
     * only. <strong>Never use this in production code!</strong>
     *
     * @param allow
     *         <code>true</code> to allow all server certificates without checking their validity, <code>false</code> to
     *         perform validity checks
     */
    public void setParanoidTls(boolean paranoid)
    {
        SocketFactory factory = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        if (factory instanceof TlsSocketFactory)
        {
            // paranoid: no fallback to older protocol versions and cipher suites
            ((TlsSocketFactory) factory).setLegacyMode(!paranoid);
        }
    }


    public void setAllowAnyCertificate(boolean allow)
    {
        SocketFactory factory = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        if (factory instanceof TlsSocketFactory)
        {
            ((TlsSocketFactory) factory).setStrictChecking(!allow);
        }
    }

    /**
     * A response interceptor designed to accommodate for servers that
     * incorrectly return multiple values in a single WWW-Authenticate response
     * header. This method splits these values out, and provides them as
     * individual response headers.
     */
    HttpResponseInterceptor wwwAuthSplitInterceptor = new HttpResponseInterceptor()
    {
        public void process(HttpResponse response, HttpContext context) {
            for (Header header : response.getHeaders(AUTH.WWW_AUTH)) {
                if (header.getValue().contains(",")) {
                    response.removeHeader(header);
                    for (Header multiple : new MappedIterable<CharSequence, Header>(new NonEmptyIterable(
                            new IteratorIterable<CharSequence>(new CharTokenizer(header.getValue(), ',')) /*
                                                                                                         * only
                                                                                                         * want
                                                                                                         * non-empty
                                                                                                         * strings
                                                                                                         */), new Transformer<CharSequence, Header>() {
                        @Override
                        public Header transform(CharSequence in) {
                            return new BasicHeader(AUTH.WWW_AUTH, in.toString().trim());
                        }
                    })

                    ) {
                        response.addHeader(multiple);
                    }
                }
            }
        }
    };


}

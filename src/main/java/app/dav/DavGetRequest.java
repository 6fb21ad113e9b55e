package app.dav;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

import logging.Logger;
import util.CertificateUtils;

/**
 * <p>
 * A {@link DavMethod} for GET requests.
 * </p>
 * 
 */
public class DavGetRequest extends DavMethod {

    /**
     * The ETag used by the {@link HttpResponse}.
     */
    private String etag;

    /**
     * The expires headers time, if any.
     */
    private long expires;


    public DavGetRequest(URI uri) {
        super(uri);
    }


    public DavGetRequest(String uri) {
        super(uri);
    }


    @Override
    public boolean handleResponse(HttpResponse response) {
        // show the response
    	final int code = response.getStatusLine().getStatusCode();
        statusCode = code;
        Logger.debug("org.dmfs.dav.methods.DavGet", "Code : " + statusCode);

        // a 207 is accepted as success from secureserver.net hosts
        if (statusCode != HttpStatus.SC_OK && !(statusCode == HttpStatus.SC_MULTI_STATUS && this.getURI().getHost().endsWith("secureserver.net"))) {
            // On failure the entity is kept so the caller can still read the error body.
            entity = response.getEntity();
            return false;
        }

        Header header = response.getFirstHeader("Content-Type");
        if (header != null) {
            header.getValue();
        }

        // record any etag to detect updates
        header = response.getFirstHeader("Etag");
        // A fixed marker replaces a missing ETag, so after a successful response getEtag is never
        // null.
        etag = header != null ? CertificateUtils.unquote(header.getValue()) : "---no etag returned on GET---";
        Logger.debug("org.dmfs.dav.methods.DavGet", "ETag : " + etag);

        // check if the response declares some expiration time
        Header expiresHeader = response.getFirstHeader("Expires");
        if (expiresHeader != null) {
            String expiresValue = expiresHeader.getValue();
            try {
                // Stays 0 when no Expires header was sent; a null or unparsable value gives -1.
                expires = expiresValue != null ? DateUtils.parseDate(CertificateUtils.unquote(expiresValue)).getTime() : -1;
            }
            catch (DateParseException e) {
                // can't parse expires value, set expires to -1
                expires = -1;
            }
        }

        // The body is not read here; getContent hands it to the caller.
        entity = response.getEntity();

        return true;
    }


    @Override
    public boolean modifiesServer() {
        return false;
    }


    @Override
    protected HttpEntity createEntity() {
        return null;
    }


    public String getEtag() {
        return etag;
    }


    public long getExpires() {
        return expires;
    }


    @Override
    public String getMethod() {
        return "GET";
    }


    /**
     * Return a {@link InputStream} for the contents of this method.
     * 
     * @return {@link InputStream} for the contents.
     * @throws IOException
     *             if the content can't be read
     */
    public InputStream getContent() throws IOException {
        // Only valid after handleResponse; after a failed response this is the error body.
        return entity.getContent();
    }


    /**
     * Sets the If-None-Match header for the request based on the given etag.
     * 
     * @param etag
     *            the ETag to set
     */
    public void setIfNoneMatch(String etag) {
        // The stored ETag is unquoted, so it gets its quotes back for the header.
        setHeader("If-None-Match", '"' + CertificateUtils.unquote(etag) + '"');
    }
}

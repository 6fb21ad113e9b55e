package app.dav;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

import logging.Logger;
import util.CertificateUtils;

/**
 * A {@link DavMethod} for HEAD requests.
 * 
 */
public class DavHeadRequest extends DavMethod {
    /**
     * The ETag used by the {@link HttpResponse}.
     */
    private String etag;

    /**
     * Content-Type of the response.
     */
    private String contentType;

    /**
     * Filename of the resource as stated in the Content-Disposition header.
     */
    private String filename;

    /**
     * The last Modified time of the resource as stated in the
     * Last-Modified header.
     */
    private long lastModified;


    public DavHeadRequest(URI uri) {
        super(uri);
    }


    @Override
    public boolean handleResponse(HttpResponse response) throws IOException {

        // show the response
        statusCode = response.getStatusLine().getStatusCode();

        // 200 and 204 both count as success.
        if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
            Header header = response.getFirstHeader("Content-Type");
            if (header != null) {
                contentType = header.getValue();
            }

            // record any etag to detect updates
            header = response.getFirstHeader("Etag");
            // A fixed marker replaces a missing ETag, so after a successful response getEtag is
            // never null.
            etag = header != null ? CertificateUtils.unquote(header.getValue()) : "---no etag returned on HEAD---";

            // retrieve any filename set in the content disposition headers
            header = response.getFirstHeader("Content-Disposition");
            if (header != null) {
                HeaderElement[] elements = header.getElements();
                // Elements are scanned in order, so when several carry a filename the last one
                // wins.
                for (HeaderElement element : elements) {
                    if (element != null && element.getParameterByName("filename") != null) {
                        filename = element.getParameterByName("filename").getValue();
                    }
                }
            }

            // parse any expiration time, the result is not used
            Header expiresHeader = response.getFirstHeader("Expires");
            if (expiresHeader != null) {
                String expiresValue = expiresHeader.getValue();
                if (expiresValue != null) {
                    try {
                        DateUtils.parseDate(CertificateUtils.unquote(expiresValue)).getTime();
                    }
                    catch (DateParseException e) {
                        // ignore an unparsable expires value
                    }
                }
            }

            // finally try to determine the last modification time if specified
            header = response.getFirstHeader("Last-Modified");
            if (header != null) {
                String modifiedValue = header.getValue();
                try {
                    // Stays 0 when no Last-Modified header was sent; a null or unparsable value
                    // gives -1.
                    lastModified = modifiedValue != null ? DateUtils.parseDate(CertificateUtils.unquote(modifiedValue))
                        .getTime() : -1;
                }
                catch (DateParseException e) {
                    // can't parse last modified value, set lastModified to -1
                    lastModified = -1;
                }
            }

            Logger.debug("org.dmfs.dav.methods.DavHead", "ETag : " + etag);

        }
        else {
            // On failure no header is read, so contentType, etag, filename and lastModified keep
            // any earlier values.
            entity = response.getEntity();
            if (entity != null) {
                // Any body is read to its end so the connection can be reused.
                entity.consumeContent();
            }
            return false;
        }

        // A HEAD response is not meant to carry a body, but any entity is still consumed to
        // release the connection.
        entity = response.getEntity();
        if (entity != null) {
            entity.consumeContent();
        }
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


    public String getContentType() {
        return contentType;
    }


    public String getEtag() {
        return etag;
    }


    @Override
    public String getMethod() {
        return "HEAD";
    }


    public String getFilename() {
        return filename;
    }


    public long getLastModified() {
        return lastModified;
    }

}

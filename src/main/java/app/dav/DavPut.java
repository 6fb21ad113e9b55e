package app.dav;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import logging.Logger;
import util.CertificateUtils;

/**
 * This class implements a PUT method, used to store entities in a WebDAV compliant server.
 */
public class DavPut extends DavMethod {

    private static final String TAG = "org.dmfs.dav.methods.DavPut";

    private String etag;
    private String location = null;

    public DavPut(URI uri) {
        super(uri);
    }

    @Override
    public boolean modifiesServer() {
        return true;
    }

    @Override
    public boolean handleResponse(HttpResponse response) throws IOException {
        statusCode = response.getStatusLine().getStatusCode();
        Logger.debug(TAG, "Code : " + statusCode);
        BufferedReader r;
        String aux;
        // The response entity replaces the stored entity, which createEntity returns afterwards.
        this.entity = response.getEntity();
        if (this.entity != null) {
            // The body is read to its end only for logging; none of it is kept.
            r = new BufferedReader(new InputStreamReader(this.entity.getContent()));
            while ((aux = r.readLine()) != null) {
                Logger.debug(TAG, aux);
            }
        }
        switch (statusCode) {
            case 204:
            case 200:
            case 201:

                Header hEtag = response.getFirstHeader("Etag");
                // Falls back to the placeholder when the header is missing or unquote yields an
                // empty string, so etag is never null or empty after a success.
                etag = hEtag != null && !TextUtils.isEmpty(etag = CertificateUtils.unquote(hEtag.getValue())) ? etag : "no etag returned";

                Header hLocation = response.getFirstHeader("Location");
                if (hLocation != null) {
                    location = CertificateUtils.unquote(hLocation.getValue());
                }
                Header hServer = response.getFirstHeader("Server");
                // Replaces the etag even when the server did send one.
                if (hServer != null && hServer.getValue().contains("David-WebBox")) {
                    Logger.debug(TAG, "David-WebBox detected, 'PUT-ETag' workaround triggered.");
                    // Set after the etag and Location steps, so this value wins over whatever they
                    // produced.
                    etag = "no etag returned by david webbox";
                }
                Logger.debug(TAG, "ETag : " + etag);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected HttpEntity createEntity() {
        return this.entity;
    }

    @Override
    public boolean expectContinue() {
        return true;
    }

    /**
     * After calling handleResponse(HttpResponse), the etag returned by the server, or a placeholder text if the server
     * returned none.
     */
    public String getEtag() {
        return etag;
    }

    /**
     * After calling handleResponse(HttpResponse), the newly created entity's location may be here.
     */
    public String getLocation() {
        return location;
    }

    @Override
    public String getMethod() {
        return "PUT";
    }

    /**
     * Sets an "If-Match" header with the given etag in quotes.
     *
     * @param etag
     *            This entity will be put only if the server has the same etag for that entity.
     */
    public void setIfMatch(String etag) {
        // The value passes through unquote before one pair of double quotes is added around it.
        setHeader("If-Match", '"' + CertificateUtils.unquote(etag) + '"');
    }

    /**
     * Sets an "If-Match" header with the given etag without surrounding quotes.
     *
     * @param etag
     *            This entity will be put only if the server has the same etag for that entity.
     */
    public void setIfMatchUnquoted(String etag) {
        // The value is sent exactly as unquote returns it, with no quotes added.
        setHeader("If-Match", CertificateUtils.unquote(etag));
    }

    /**
     * Sets an "If-None-Match" header with the value "*".
     */
    public void setIfNoneMatch() {
        // With "*" the PUT succeeds only if no entity exists at the URI, so it can create but
        // never overwrite.
        setHeader("If-None-Match", "*");
    }

    /**
     * Set the <code>Content-Type</code> header.
     */
    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }
}

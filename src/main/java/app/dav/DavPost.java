/*
 * Sends a POST whose body is the entity passed to setEntity, then records the status, ETag and
 * Location of the reply. handleResponse first reads and logs the whole reply body, then checks the
 * status. On 200, 201 or 204 it stores the unquoted ETag, or a placeholder text, and the unquoted
 * Location for getEtag and getLocation; any other status returns false. expectContinue asks for a
 * 100-continue before the body is sent.
 */
package app.dav;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import logging.Logger;
import util.CertificateUtils;

public class DavPost extends DavMethod {
    private static final String TAG = "org.dmfs.dav.methods.DavPost";

    private String etag;
    private String location = null;

    public DavPost(URI uri) {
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
        // This replaces the request body, so from here on getEntity and createEntity return the
        // response entity.
        this.entity = response.getEntity();
        if (this.entity != null) {
            // The body is drained for every status, before the switch, so each reply's content is
            // read once and only logged.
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
                // Example: no Etag header gives "no etag returned", so after a success etag is
                // never null.
                String xmlEtag = hEtag != null ? CertificateUtils.unquote(hEtag.getValue()) : "no etag returned";
                Header hLocation = response.getFirstHeader("Location");
                // Without a Location header, location keeps its earlier value, which is null on a
                // new instance.
                if (hLocation != null) this.location = CertificateUtils.unquote(hLocation.getValue());
                Header hServer = response.getFirstHeader("Server");
                // This overrides any ETag the server did send, whenever its Server header carries
                // this marker.
                if (hServer != null && hServer.getValue().contains("David-WebBox")) {
                    Logger.debug(TAG, "David-WebBox detected, 'PUT-ETag' workaround triggered.");
                    xmlEtag = "no etag returned by david webbox";
                }
                etag = xmlEtag;
                Logger.debug(TAG, "ETag : " + etag);
                return true;
            default:
                // On failure etag and location are left unchanged.
                return false;
        }
    }

    @Override
    protected HttpEntity createEntity() {
        // Returning the stored entity makes getEntity in DavMethod hand back whatever setEntity or
        // handleResponse last stored.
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
        return "POST";
    }

    /**
     * Set the <code>Content-Type</code> header.
     */
    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }
}

package app.dav;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import logging.Logger;

/**
 * A {@link DavMethod} for DELETE requests.
 */
public class DavDeleteRequest extends DavMethod {
    private static final String TAG = "org.dmfs.dav.methods.DavDelete";


    public DavDeleteRequest(URI uri) {
        super(uri);
        Logger.debug(TAG, uri.toString());
    }


    @Override
    public boolean handleResponse(HttpResponse response) throws IOException {
        // discard anything the server may have sent

        HttpEntity entity = response.getEntity();
        if (entity != null) {
            // The body is read to its end so the connection can be reused.
            entity.consumeContent();
        }

        statusCode = response.getStatusLine().getStatusCode();

        // 200 and 204 count as success; every other code returns false.
        if (statusCode == 200 || statusCode == 204) {
            // 200 OK or 204 No Content
            return true;
        }
        return false;
    }


    @Override
    public boolean modifiesServer() {
        return true;
    }


    @Override
    protected HttpEntity createEntity() {
        return null;
    }


    @Override
    public String getMethod() {
        return "DELETE";
    }

}

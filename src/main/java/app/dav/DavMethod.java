package app.dav;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.CloneUtils;

import xml.EntityEncodingException;
import xml.EntityException;

/**
 * Implements the entity-enclosing interface so every DAV method, with or without a body, can carry
 * an entity.
 */
public abstract class DavMethod extends HttpRequestBase implements HttpEntityEnclosingRequest {

    protected HttpEntity entity;
    /**
     * Set by handleResponse; 0 before any response has been handled.
     */
    protected int statusCode;

    public DavMethod(String url) {
        super();
        setURI(URI.create(url));
    }

    public DavMethod(URI uri) {
        super();
        setURI(uri);
    }

    public int getStatusCode2() {
        // Returns the code recorded by handleResponse.
        return statusCode;
    }

    /**
     * Implements the method-specific handling of an {@link HttpResponse}.
     *
     * @param response
     *            The {@link HttpResponse} generated after the method has been executed.
     * @return <code>true</code> if the response has been handled successfully, <code>false</code> otherwise.
     */
    public abstract boolean handleResponse(HttpResponse response) throws IOException;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The entity is cloned as well, so the copy does not share it with the original.
        DavMethod clone = (DavMethod) super.clone();
        if (this.entity != null) {
            clone.entity = (HttpEntity) CloneUtils.clone(this.entity);
        }
        return clone;
    }

    /**
     * @return <code>true</code> if this method changes data on the server (a read-only client refuses it), <code>false</code> otherwise.
     */
    public abstract boolean modifiesServer();

    /**
     * Generate the body of this method from the data of this instance.
     *
     * @return The entity to send to the server, or null if there is none.
     */
    protected abstract HttpEntity createEntity() throws IOException, EntityException, EntityEncodingException;

    /**
     * Whether this DavMethod expects a continue status code from the server before the body is sent.
     *
     * @return <code>true</code> if the DavMethod expects a 100_CONTINUE status code before the actual operation, <code>
     *         false</code> otherwise.
     */
    public boolean expectContinue() {
        return false;
    }

    /**
     * Returns a newly created entity if there is one, otherwise the last entity of this method.
     */
    public HttpEntity getEntity()
    {
        // Any exception from createEntity is caught and only printed, so a failed build falls back
        // to the stored entity.
        HttpEntity r_entity = null;

    	try {
            r_entity = this.createEntity();
    	} catch (UnsupportedEncodingException e) {
    	    // Encoding not supported
        } catch (EntityException e) {
            e.printStackTrace();
        } catch (IOException e) {
		e.printStackTrace();
	    } catch (EntityEncodingException e) {
		e.printStackTrace();
	    }
	    // A null result keeps the stored entity; this is how PUT and POST bodies set with
	    // setEntity are returned.
	    if(r_entity!=null)
                this.entity = r_entity;
	    return this.entity;
    }

    @Override
    public void setEntity(HttpEntity entity)
    {
        // For PUT and POST this becomes the request body, since their createEntity returns this
        // field.
        this.entity = entity;
    }
}

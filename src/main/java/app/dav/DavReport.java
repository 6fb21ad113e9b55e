/*
 * Holds the reply handling shared by REPORT requests, while subclasses build the body in
 * createEntity. The constructor fixes Content-Type and cache headers. handleResponse parses a 207
 * reply with a body through a SAX reader into a new MultiStatusParser, applying the filter when
 * one is set. Other replies fill responseText and return false. Subclasses read their results from
 * the protected parser, as DavSyncCollection does for its sync token.
 */
package app.dav;

import webdav.MultiStatusParser;
import webdav.MultistatusCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import logging.Logger;

/**
 * Abstract because createEntity is left to subclasses; the request is marked as not changing the
 * server.
 */
public abstract class DavReport extends DavMethod {

    private static final String TAG = "org.dmfs.dav.methods.DavReport";

    private StringBuilder responseText = null;

    /**
     * Protected so subclasses can read parsed results; it stays null until a 207 reply with a body
     * is handled.
     */
    protected MultiStatusParser multiStatusParser;

    private MultistatusCallback filter = null;

    public DavReport(URI uri) {
        super(uri);
        setHeader("Content-Type", "application/xml; charset=utf-8");
        setHeader("Cache-Control", "no-cache");
        setHeader("Pragma", "no-cache");
        setHeader("Prefer", "return-minimal");
    }

    @Override
    public boolean handleResponse(HttpResponse response) throws IOException {
        statusCode = response.getStatusLine().getStatusCode();
        HttpEntity r_entity;
        r_entity = response.getEntity();
        // A 207 without an entity also falls into the else branch and returns false.
        if (statusCode == 207 && r_entity != null) {
            // multistatus response
            try {
                XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                // don't resolve external entities of the server's response
                try {
                    reader.setFeature("http://xml.org/sax/features/namespaces", true);
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // the parser doesn't support these features
                }
                // Unlike DavPropFind, no known property set is given to the parser here.
                this.multiStatusParser = new MultiStatusParser(getURI());
                if(filter!=null)
                    multiStatusParser.setFilter(filter);
                reader.setContentHandler(this.multiStatusParser);
                InputSource is = new InputSource();
                is.setByteStream(r_entity.getContent());
                // An IOException from getContent or parse propagates without consumeContent being
                // called.
                reader.parse(is);
            }

            catch (ParserConfigurationException e) {
                Logger.debug(TAG, "parser Error " + e.getMessage());
                // Consuming the rest of the content before returning false is done in both parser
                // error paths.
                r_entity.consumeContent();
                return false;

            } catch (SAXException e) {
                Logger.debug(TAG, "parser Error " + e.getMessage());
                r_entity.consumeContent();
                return false;
            }
            r_entity.consumeContent();
            return true;

        } else {
            // we're not good here
            this.responseText = new StringBuilder(1024);
            Logger.debug(TAG, "Status: " + statusCode);
            if (r_entity != null) {
                BufferedReader r;
                String aux;
                // The body is decoded with the platform default charset.
                r = new BufferedReader(new InputStreamReader(r_entity.getContent()));
                while ((aux = r.readLine()) != null) {
                    this.responseText.append(aux).append("\n");
                    Logger.debug(TAG, aux);
                }
            }
            return false;
        }

    }

    @Override
    public boolean modifiesServer() {
        return false;
    }

    /**
     * Returns the response text, or null if there is no response, or handleResponse(HttpResponse) failed.
     */
    public String getResponseText() {
        return this.responseText != null ? this.responseText.toString() : null;
    }

    /**
     * Add a filter to the request.
     *
     * @param filter
     *            The filter added
     */
    public void setFilter(MultistatusCallback filter) {
        // Applied when the next 207 reply is parsed; setting null removes it for later replies.
        this.filter = filter;
    }

    @Override
    public String getMethod() {
        return "REPORT";
    }
}

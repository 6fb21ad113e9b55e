/*
 * Builds a PROPFIND body from the requested properties and parses a 207 multistatus reply into
 * responses. createEntity nests a DAV:propfind element with DavXmlWriter and returns it as a UTF-8
 * StringEntity, matching the charset in the Content-Type header set by the constructor.
 * handleResponse passes the body to a SAX reader whose content handler is a new MultiStatusParser,
 * given the filter and the requested properties. getResponses then reads that parser's results.
 * Any other status, or a 207 without a body, collects the body text for getResponseText and
 * returns false.
 */
package app.dav;

import webdav.MultiStatusParser;
import webdav.DavProperty;
import webdav.DavResponse;
import webdav.MultistatusCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import xml.DavXmlElement;
import xml.DavXmlWriter;
import xml.EntityEncodingException;
import xml.EntityException;
import logging.Logger;

/**
 * This class implement a PROPFIND method to retrieve properties from WebDAV servers.
 */
public class DavPropFind extends DavMethod {

    private static final String TAG = "org.dmfs.dav.methods.DavPropFind";

    /**
     * The properties this method should request.
     */
    private Set<DavProperty> requestedProperties = new HashSet<DavProperty>();

    /**
     * When allProp is true, createEntity adds DAV:allprop and wraps the requested properties in
     * DAV:include instead of DAV:prop; propName adds DAV:propname.
     */
    private boolean allProp = false;
    private boolean propName = false;

    /**
     * Null until a reply other than a 207 with a body has been handled; each such reply replaces
     * it.
     */
    private StringBuilder responseText = null;

    /**
     * Assigned only when a 207 reply with a body arrives, and replaced on each one.
     */
    private MultiStatusParser multiStatusParser;

    private MultistatusCallback filter = null;

    public DavPropFind(URI uri) {
        super(uri);
        setHeader("Content-Type", "application/xml; charset=utf-8");
        setHeader("Cache-Control", "no-cache");
        setHeader("Pragma", "no-cache");
        setHeader("Prefer","return-minimal");
    }

    @Override
    public boolean modifiesServer() {
        return false;
    }

    @Override
    protected HttpEntity createEntity() throws IOException, EntityException, EntityEncodingException {
        StringWriter rq_body = new StringWriter();
        DavXmlWriter b = new DavXmlWriter(rq_body);
        DavXmlElement propfindTag = new DavXmlElement("DAV:", "propfind");
        // Example: two requested properties with both flags false give propfind containing prop
        // with two children; with allProp true they give propfind containing allprop and include
        // with the same two children.
        if (allProp) {
            // allprop
            propfindTag.addChild(new DavXmlElement("DAV:", "allprop")); // allprop
        }
        // internal include or public prop tag
        if(requestedProperties.size() > 0) {
            DavXmlElement propWrapper;
            if (allProp) {
                propWrapper = new DavXmlElement("DAV:", "include");
            }
            else
            {
                propWrapper = new DavXmlElement("DAV:", "prop");
            }
            // The properties come from a HashSet, so their order in the body follows hash
            // iteration, not the order of addProperty calls.
            for (DavProperty p : requestedProperties)
                propWrapper.addChild(new DavXmlElement(p.getNamespace(), p.getLocalName())); // requested prop
            propfindTag.addChild(propWrapper);
        }
        if (propName)
            propfindTag.addChild(new DavXmlElement("DAV:", "propname")); // prop name
        b.write(propfindTag);
        b.finish();
        // The text is encoded as UTF-8, so it agrees with the charset named in the Content-Type
        // header.
        return new StringEntity(rq_body.toString(), "UTF-8");
    }

    @Override
    public boolean handleResponse(HttpResponse response) throws IOException {
        statusCode = response.getStatusLine().getStatusCode();
        HttpEntity r_entity;
        r_entity = response.getEntity();
        // A 207 without an entity takes the else branch, so it returns false and leaves
        // responseText empty.
        if (statusCode == 207 && r_entity != null) {
            // multistatus response
            try {
                // A fresh reader is built for each reply.
                XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                // don't resolve external entities of the server's response
                try {
                    reader.setFeature("http://xml.org/sax/features/namespaces", true);
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // the parser doesn't support these features
                }
                this.multiStatusParser = new MultiStatusParser(getURI());
                if(filter!=null)
                    multiStatusParser.setFilter(filter);
                // Passing the requested set lets the parser know which properties this request
                // asked for.
                this.multiStatusParser.setKnownProperties(this.requestedProperties);
                reader.setContentHandler(this.multiStatusParser);
                InputSource is = new InputSource();
                is.setByteStream(r_entity.getContent());
                // An IOException from getContent or parse leaves this method without calling
                // consumeContent.
                reader.parse(is);
            }

            catch (ParserConfigurationException e) {
                Logger.debug(TAG, "parser Error " + e.getMessage());
                // The remaining content is consumed before returning false, in both parser error
                // paths.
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
                // InputStreamReader without a charset uses the platform default, not a charset
                // from the reply.
                r = new BufferedReader(new InputStreamReader(r_entity.getContent()));
                while ((aux = r.readLine()) != null) {
                    this.responseText.append(aux).append("\n");
                    Logger.debug(TAG, aux);
                }
            }
            return false;
        }

    }

    /**
     * Returns the response text, or null if there is no response, or handleResponse(HttpResponse) failed.
     */
    public String getResponseText() {
        return this.responseText != null ? this.responseText.toString() : null;
    }

    public Iterator<DavResponse> getResponses() {
        // multiStatusParser is null until a 207 reply with a body was handled, so call this only
        // after such a handleResponse.
        return this.multiStatusParser.getResponses();
    }

    @Override
    public String getMethod() {
        return "PROPFIND";
    }

    /**
     * Add a property to the request.
     *
     * @param property
     *            The property to add.
     */
    public void addProperty(DavProperty property) {
        this.requestedProperties.add(property);
    }

    /**
     * Set the request depth. A value &gt;= 0 is sent as is in the depth header, a negative value sets "infinity".
     *
     * @param depth
     *            The depth.
     */
    public void setDepth(int depth) {
        // Example: setDepth(1) sends "1" and setDepth(-1) sends "infinity"; without a call this
        // class sends no Depth header.
        setHeader("Depth", depth >= 0 ? Integer.toString(depth) : "infinity");
    }

    /**
     * Add a filter to the request.
     *
     * @param filter
     *            The filter added
     */
    public void setFilter(MultistatusCallback filter) {
        // The filter takes effect at the next handleResponse, and only for 207 replies with a
        // body.
        this.filter = filter;
    }

}

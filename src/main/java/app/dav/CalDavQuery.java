/*
 * Builds the XML body of a CalDAV calendar-query report, sent with Depth 1 unless setDepth changes
 * it. Children are added in a fixed order: an optional DAV:limit, then the requested properties as
 * DAV:prop, then the filter from setFilter, each left out when unset.
 */
package app.dav;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

import xml.DavXmlElement;
import xml.DavXmlWriter;
import webdav.DavProperty;

public class CalDavQuery extends DavReport {

    private Set<DavProperty> properties = new HashSet<DavProperty>();
    /**
     * -1 means no limit; only values above 0 produce a limit element, so 50 would write nresults
     * 50.
     */
    private int limit = -1;
    private DavXmlElement filter2 = null;


    public CalDavQuery(URI href) {
        super(href);
        setDepth(1);
    }


    @Override
    protected HttpEntity createEntity() throws UnsupportedEncodingException {
        StringWriter w = new StringWriter();
        DavXmlWriter dw = new DavXmlWriter(w);
        dw.addNamespace("urn:ietf:params:xml:ns:caldav");
        dw.addNamespace("DAV:");
        DavXmlElement query = new DavXmlElement("urn:ietf:params:xml:ns:caldav", "calendar-query");
        dw.writeRoot(query);

        // Zero and negative limits both skip the element.
        if (limit > 0) {
            DavXmlElement nres = new DavXmlElement("DAV:", "nresults").setText(Integer.toString(limit));
            DavXmlElement limit2 = new DavXmlElement("DAV:", "limit").addChild(nres);
            query.addChild(limit2);
        }

        if (properties.size() > 0) {
            DavXmlElement prop = new DavXmlElement("DAV:", "prop");
            for (DavProperty prop1 : properties) {
                prop.addChild(new DavXmlElement(prop1.getNamespace(), prop1.getLocalName()));
            }
            query.addChild(prop);
        }

        if (filter2 != null) {
            query.addChild(filter2);
        }

        dw.finish();

        return new StringEntity(w.toString(), "UTF-8");
    }


    public void addProperty(DavProperty property) {
        properties.add(property);
    }


    public void setDepth(int depth) {
        // Depth 0 sets no header, so whatever was set before stays; any negative depth sends
        // "infinity", as setDepth(-1) would.
        if (depth != 0) {
            setHeader("Depth", depth > 0 ? Integer.toString(depth) : "infinity");
        }
    }


    public void setFilter(DavXmlElement filter) {
        this.filter2 = filter;
    }
}

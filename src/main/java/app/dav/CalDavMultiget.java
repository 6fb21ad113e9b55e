/*
 * Builds the XML body of a CalDAV calendar-multiget report: a DAV:prop naming each requested
 * property, then one DAV:href per collected href. Properties sit in a HashSet, so duplicates
 * collapse and their order is not fixed; hrefs keep insertion order and duplicates.
 */
package app.dav;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

import xml.DavXmlElement;
import xml.DavXmlWriter;
import webdav.DavProperty;

public class CalDavMultiget extends DavReport {

    private Set<DavProperty> properties = new HashSet<DavProperty>();
    private List<String> hrefs = new ArrayList<String>();


    public CalDavMultiget(URI href) {
        super(href);
    }


    @Override
    protected HttpEntity createEntity() throws UnsupportedEncodingException {
        StringWriter w = new StringWriter();
        DavXmlWriter dw = new DavXmlWriter(w);
        dw.addNamespace("urn:ietf:params:xml:ns:caldav");
        dw.addNamespace("DAV:");
        DavXmlElement multiget = new DavXmlElement("urn:ietf:params:xml:ns:caldav", "calendar-multiget");
        dw.writeRoot(multiget);

        // With no properties the prop element is left out entirely.
        if (properties.size() > 0) {
            DavXmlElement prop = new DavXmlElement("DAV:", "prop");
            for (DavProperty prop1 : properties) {
                prop.addChild(new DavXmlElement(prop1.getNamespace(), prop1.getLocalName()));
            }
            multiget.addChild(prop);
        }
        for (String str : hrefs) {
            try {
                URI uri = new URI(str);
                multiget.addChild(new DavXmlElement("DAV:", "href").setText(uri.getRawPath()));
            } catch (Exception ex) {
            }
        }
        dw.finish();

        return new StringEntity(w.toString(), "UTF-8");
    }


    public void addHrefs(List<String> hrefs2) {
        hrefs.addAll(hrefs2);
    }


    public void addProperty(DavProperty property) {
        properties.add(property);
    }
}

package app.dav;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

import webdav.DavProperty;

public class DavSyncCollection extends DavReport {

    private Set<DavProperty> properties = new HashSet<DavProperty>();
    private int limit = -1;
    /**
     * An empty token requests an initial sync of the whole collection; setSyncToken turns null
     * into this empty value.
     */
    private String syncToken = "";

    public DavSyncCollection(URI uri) {
        super(uri);
        // Calls the override below, so the request starts with Depth "1".
        setDepth(1);
    }

    @Override
    protected HttpEntity createEntity() throws UnsupportedEncodingException {

        // The ampersand is replaced first so the entities added afterwards are not escaped again.
        // Example: a<b&c becomes a&lt;b&amp;c.
        String str = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                "<D:sync-collection xmlns:D=\"DAV:\">\n" +
                "<D:sync-token>" + syncToken.replace("&","&amp;").replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;") + "</D:sync-token>\n" +
                "<D:sync-level>1</D:sync-level>\n";

        // Zero or negative limits, including the default -1, leave out the limit element.
        if(limit>0)
            str += "<D:limit>\n" +
                    "<D:nresults>" + limit + "</D:nresults>\n" +
                    "</D:limit>\n";

        if(properties.size()>0) {
            str += "<D:prop>\n";
            // DAV: properties use the D prefix; others declare their namespace as the default on
            // the element itself.
            for (DavProperty property : properties)
                str += property.getNamespace().equals("DAV:") ? "<D:" + property.getLocalName() + " />\n" : "<" + property.getLocalName() + " xmlns=\"" + property.getNamespace() + "\" />";
            str += "</D:prop>\n";
        }

        str += "</D:sync-collection>\n";

        return new StringEntity(str, "UTF-8");
    }

    public String getSyncToken() {
        // Needs a parsed 207 response; multiStatusParser is null before that.
        return multiStatusParser.getSyncToken();
    }

    /**
     * Add a property to the request.
     *
     * @param property
     *            The property to add.
     */
    public void addProperty(DavProperty property) {
        this.properties.add(property);
    }

    /**
     * Set the Depth header to "0", "1" or "infinity" for values greater than 1. Negative values are ignored.
     *
     * @param depth
     *            The depth.
     */
    public void setDepth(int depth) {
        if (depth == 0)
            setHeader("Depth", "0");
        else if (depth > 0)
            setHeader("Depth", depth == 1 ? "1" : "infinity");
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setSyncToken(String token) {
        syncToken = token != null ? token : "";
    }
}

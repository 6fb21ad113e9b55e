package app.dav;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import logging.Logger;

/**
 * This class represents an OPTIONS method.
 */
public class DavOptions extends DavMethod {

    /**
     * Log tag shared by every message from this class.
     */
    private static final String TAG = "org.dmfs.dav.methods.DavOptions";

    /**
     * The allowed HTTP methods as reported in the Allow header field(s)
     */
    private final Set<String> allowedMethods = new HashSet<String>();

    /**
     * The supported WebDAV features as reported in DAV header field(s)
     */
    private final Set<String> davFeatures = new HashSet<String>();

    /**
     * All response headers, grouped by their name.
     */
    private final Map<String, List<Header>> headersByName = new HashMap<String, List<Header>>();

    /**
     * Whether this resource looks like a WebDAV root resource.
     */
    private boolean davRoot = false;

    /**
     * Constructor for the OPTIONS method
     *
     * @param uri
     *            The URI of this resource
     */
    public DavOptions(URI uri) {
        super(uri);
    }

    @Override
    public boolean modifiesServer() {
        return false;
    }

    @Override
    protected HttpEntity createEntity() {
        // no body for options
        return null;
    }

    @Override
    public boolean handleResponse(HttpResponse response) throws IOException {
        // Kept on the instance so getStatusCode2 reports it after this call.
        statusCode = response.getStatusLine().getStatusCode();
        Logger.debug(TAG, "Code : " + statusCode);
        HttpEntity entity = response.getEntity();
        switch (statusCode) {
            case 200:
            case 204:
                HeaderIterator iterator = response.headerIterator();
                // a 200 on a path below "/dav/" is taken as root resource
                davRoot = (statusCode == 200 && getURI().getPath() != null && getURI().getPath().startsWith("/dav/"));
                while (iterator.hasNext()) {
                    Header header = iterator.nextHeader();
                    // Every header is recorded, including repeated ones under the same name,
                    // before the Allow/DAV filtering.
                    List<Header> headers = headersByName.get(header.getName());
                    if (headers == null) {
                        headers = new ArrayList<Header>();
                        headersByName.put(header.getName(), headers);
                    }
                    headers.add(header);

                    Set<String> target;
                    if (header.getName().equalsIgnoreCase("Allow")) {
                        // "Allow" header
                        target = allowedMethods;
                    }
                    else if (header.getName().equalsIgnoreCase("DAV")) {
                        // "DAV" header
                        target = davFeatures;
                    }
                    else {
                        // Headers other than Allow and DAV do not affect the feature sets or
                        // davRoot.
                        continue;
                    }

                    // a resource that reports Allow or DAV headers is not taken as root resource
                    davRoot = false;

                    // A comma-separated value such as "1, 2, calendar-access" becomes three set
                    // entries.
                    HeaderElement[] elements = header.getElements();
                    for (HeaderElement element : elements) {
                        target.add(element.getName());
                    }
                }

                // Runs only when neither header added anything; davRoot is not touched by the
                // substitute values.
                if (davFeatures.isEmpty() && allowedMethods.isEmpty()) {
                    // secureserver.net reports no Allow or DAV headers, fake them if it signals
                    // "204 No Content" in the X-CalDAV-Status header

                    if (response.containsHeader("X-CalDAV-Status") && "204 No Content".equals(response.getLastHeader("X-CalDAV-Status").getValue())
                            && getURI().getHost().endsWith("secureserver.net")) {

                        // Substitute values follow the same rules as reported ones, so
                        // hasDavFeature("1") and supportsMethod("PROPFIND") succeed afterwards.
                        allowedMethods.add("PROPFIND");
                        davFeatures.add("calendar");
                        davFeatures.add("1");
                    }
                }
                if (entity != null) {
                    entity.consumeContent();
                }
                return true;
            case 404:
                // For other hosts this case falls through into default and the 404 counts as
                // failure.
                if (getURI().getHost().endsWith("icloud.com") || getURI().getHost().endsWith("google.com")
                        || getURI().getHost().endsWith("googleapis.com")) {
                    // iCloud and Google answer OPTIONS with a 404, fake the DAV headers for them
                    Logger.info(TAG, "iCloud/Google workaround triggered, faking DAV headers");
                    allowedMethods.add("PROPFIND");
                    davFeatures.add("addressbook");
                    davFeatures.add("1");
                    if (entity != null) {
                        entity.consumeContent();
                    }
                    return true;
                }
            default:
                // we're not good here
                for (Header header : response.getAllHeaders()) Logger.debug(TAG, header.getName() + ":" + header.getValue());
                if (entity != null) {
                    BufferedReader r;
                    String aux;
                    r = new BufferedReader(new InputStreamReader(entity.getContent()));
                    while ((aux = r.readLine()) != null) Logger.debug(TAG, aux);
                }
                return false;
        }
    }

    /**
     * Get the headers of a certain kind found in the server's response. This can return <code>null</code> if no such
     * header has been found.
     *
     * @param name
     *            The name of the headers (case sensitive)
     * @return A {@link List} of {@link Header}s.
     */
    public List<Header> getResponseHeaders(String name) {
        // Returns null, not an empty list, for a name never seen or before handleResponse has run.
        return headersByName.get(name);
    }

    /**
     * Check if the server reports support for certain WebDAV features, indicated by the "DAV" response header.
     *
     * @param feature
     *            The name of the feature to check for.
     * @return <code>true</code> if the server reports support for the feature, <code>false</code> otherwise.
     */
    public boolean hasDavFeature(String feature) {
        // Exact, case-sensitive match against the DAV header elements.
        return davFeatures.contains(feature);
    }

    @Override
    public String getMethod() {
        return "OPTIONS";
    }

    /**
     * Check if the server reports support for a certain HTTP method in the "Allow" header.
     *
     * @param method
     *            The name of the HTTP method to check for.
     * @return <code>true</code> if the method is reported as supported.
     */
    public boolean supportsMethod(String method) {
        // Matches the name as given or in lower case. Example: a stored "propfind" matches
        // "PROPFIND", but a stored "Propfind" does not.
        return allowedMethods.contains(method) || allowedMethods.contains(method.toLowerCase(Locale.ENGLISH));
    }

    public boolean isDavRoot() {
        // True only after a 200 for a path under "/dav/" that carried no Allow or DAV header.
        return davRoot;
    }

}

/*
 * Adapts the header map from HttpURLConnection to ab.g_2 for reading: lookups pass the map's keys
 * through tb.b_2 with an eb.a_2 built from the wanted name. iterator is unsupported, and g wraps
 * this object together with the given header in ab.m_2 instead of changing the map.
 */
package httpurlconnection;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class HttpHeaders implements ab.g_2 {
    
	private final Map<String, List<String>> headers;
	
	public HttpHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}

	@Override
	public <T> ab.e_2<List<T>> c(final ab.i_2<T> collector) {
    	// Starts from collector.c of an empty list and folds each parsed value in with
    	// collector.d, so when no key matches, the result is that empty starting value.
    	ab.e_2<List<T>> result = collector.c(Collections.<T>emptyList());
    	// parses every value of all headers matching the collector's name and merges them into the result
    	Iterator values = new hc.d_2<>(value -> collector.b((String) value), new tb.c_2<>(new hc.d_2<>(headers::get, new tb.b_2<>(headers.keySet().iterator(), new eb.a_2(collector.name())))));
    	while (values.hasNext()) {
			result = collector.d(result, (ab.e_2) values.next());
		}
		return result;
	}
	
    @Override
    public <T> ab.g_2 g(ab.e_2<T> header) {
        return new ab.m_2(this, header);
    }

	@Override
	public <T> ab.e_2<T> i(ab.j_2<T> headerParser) {
        // Only the first value of the first matching key is parsed; any further values and keys
        // are ignored.
        Iterator<String> matchingKeys = new tb.b_2<>(headers.keySet().iterator(), new eb.a_2(headerParser.name()));
        String firstMatchName = matchingKeys.next();
        List<String> values = headers.get(firstMatchName);
        String firstPropertyValue = values.get(0);

		return headerParser.b(firstPropertyValue);
	}

    @Override
    public Iterator<ab.e_2<?>> iterator() {
        throw new UnsupportedOperationException("Iterating headers is not supported by HttpUrlConnectionHeaders");
    }

    @Override
    public boolean j(ab.f_2<?> name) {
        Iterator<String> matchingKeys = new tb.b_2<>(headers.keySet().iterator(), new eb.a_2(name.name()));
        return matchingKeys.hasNext();
    }
}

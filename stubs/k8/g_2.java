// Stand-in for k8.g_2, a shortened DAV library class: one response of a multistatus: its href (n), the
// URI the request went to, which the href is relative to (p), the status of a property (o, -1 when the
// response does not tell it) and the status of the response itself (q, -1 when it has propstats
// instead).
package k8;

import java.net.URI;
import java.util.Map;

public final class g_2
{
    private final URI base;
    private final URI href;
    private final int status;
    private final Map<m8.a_2, Integer> propertyStatus;


    public g_2(URI base, URI href, int status, Map<m8.a_2, Integer> propertyStatus)
    {
        this.base = base;
        this.href = href;
        this.status = status;
        this.propertyStatus = propertyStatus;
    }


    public URI n()
    {
        return href;
    }


    public URI p(m8.a_2 property)
    {
        return base;
    }


    public int o(m8.a_2 property)
    {
        Integer result = propertyStatus.get(property);
        return result == null ? -1 : result;
    }


    public int q()
    {
        return status;
    }
}

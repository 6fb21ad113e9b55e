// Stand-in for t8.MultiStatusResponse, the DAV library's result of a multistatus (207) response: its
// responses in order and its sync-token, if it has one.
package t8;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MultiStatusResponse implements Iterable<davclient.MultiStatusResponse>
{
    private final List<davclient.MultiStatusResponse> responses;
    private final String syncToken;


    public MultiStatusResponse(List<davclient.MultiStatusResponse> responses, String syncToken)
    {
        this.responses = Collections.unmodifiableList(new ArrayList<davclient.MultiStatusResponse>(responses));
        this.syncToken = syncToken;
    }


    @Override
    public Iterator<davclient.MultiStatusResponse> iterator()
    {
        return responses.iterator();
    }


    /**
     * The sync-token of the multistatus or null.
     */
    public String syncToken()
    {
        return syncToken;
    }
}

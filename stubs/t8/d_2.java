// Stand-in for t8.d_2, a shortened DAV library class: a multistatus, the responses of a PROPFIND.
package t8;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class d_2 implements Iterable<k8.g_2>
{
    private final List<k8.g_2> responses;


    public d_2(List<k8.g_2> responses)
    {
        this.responses = new ArrayList<>(responses);
    }


    @Override
    public Iterator<k8.g_2> iterator()
    {
        return responses.iterator();
    }
}

// Stand-in for c9.DavSettings, the DAV library's settings of a PROPFIND: the properties (element names)
// it asks for.
package c9;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DavSettings implements Iterable<d_2>
{
    private final List<d_2> properties;


    public DavSettings(d_2... properties)
    {
        this.properties = Collections.unmodifiableList(new ArrayList<d_2>(Arrays.asList(properties)));
    }


    @Override
    public Iterator<d_2> iterator()
    {
        return properties.iterator();
    }
}

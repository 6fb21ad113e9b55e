// Stand-in for v8.a_2, a shortened DAV library class: the properties a PROPFIND asks for.
package v8;

import java.util.ArrayList;
import java.util.List;

public final class a_2
{
    private final List<m8.a_2> properties = new ArrayList<>();


    public a_2(a9.a_2... properties)
    {
        for (a9.a_2 property : properties)
        {
            this.properties.add(property.a());
        }
    }


    public List<m8.a_2> a()
    {
        return properties;
    }
}

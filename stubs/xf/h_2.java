// Stand-in for xf.h_2, the XML object library's set builder (shortened name): collects the values the
// given element builder reads into a Set.
package xf;

import java.util.HashSet;
import java.util.Set;

public final class h_2<T>
{
    public final Object elementBuilder;

    public h_2(Object elementBuilder)
    {
        this.elementBuilder = elementBuilder;
    }

    public Set<T> newSet()
    {
        return new HashSet<T>();
    }
}

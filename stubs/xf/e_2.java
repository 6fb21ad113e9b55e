// Stand-in for xf.e_2, the XML object library's list builder (shortened name): collects the values of
// the child elements of the given type into a List.
package xf;

import java.util.ArrayList;
import java.util.List;

public final class e_2<T>
{
    public final xml.CodecRegistry<T> elementType;

    public e_2(xml.CodecRegistry<T> elementType)
    {
        this.elementType = elementType;
    }

    public List<T> newList()
    {
        return new ArrayList<T>();
    }
}

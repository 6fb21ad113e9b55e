// Stand-in for ab.m_2, a shortened HTTP library class: headers with one header added, which replaces
// any header of the same name in the given headers.
package ab;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class m_2 implements g_2
{
    private final g_2 delegate;
    private final e_2<?> header;


    public m_2(g_2 delegate, e_2<?> header)
    {
        this.delegate = delegate;
        this.header = header;
    }


    private boolean matches(f_2<?> type)
    {
        return header.a().name().equalsIgnoreCase(type.name());
    }


    @Override
    public <T> e_2<List<T>> c(i_2<T> type)
    {
        return matches(type) ? type.b(header.toString()) : delegate.c(type);
    }


    @Override
    public <T> g_2 g(e_2<T> newHeader)
    {
        return new m_2(this, newHeader);
    }


    @Override
    public <T> e_2<T> i(j_2<T> type)
    {
        return matches(type) ? type.b(header.toString()) : delegate.i(type);
    }


    @Override
    public boolean j(f_2<?> type)
    {
        return matches(type) || delegate.j(type);
    }


    @Override
    public Iterator<e_2<?>> iterator()
    {
        List<e_2<?>> result = new ArrayList<e_2<?>>();
        for (e_2<?> h : delegate)
        {
            if (!matches(h.a()))
            {
                result.add(h);
            }
        }
        result.add(header);
        return result.iterator();
    }
}

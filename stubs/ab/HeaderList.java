// Stand-in for ab.HeaderList, the HTTP library's headers made of the given headers; a later header of the
// same name as an earlier one wins for single-value types.
package ab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class HeaderList implements g_2
{
    private final List<e_2<?>> headers;


    public HeaderList(e_2<?>... headers)
    {
        this.headers = Collections.unmodifiableList(new ArrayList<e_2<?>>(Arrays.asList(headers)));
    }


    private static boolean matches(e_2<?> header, f_2<?> type)
    {
        return header.a().name().equalsIgnoreCase(type.name());
    }


    @Override
    public <T> e_2<List<T>> c(i_2<T> type)
    {
        e_2<List<T>> result = type.c(Collections.<T>emptyList());
        for (e_2<?> header : headers)
        {
            if (matches(header, type))
            {
                result = type.d(result, type.b(header.toString()));
            }
        }
        return result;
    }


    @Override
    public <T> g_2 g(e_2<T> header)
    {
        return new m_2(this, header);
    }


    @Override
    public <T> e_2<T> i(j_2<T> type)
    {
        for (int i = headers.size() - 1; i >= 0; --i)
        {
            if (matches(headers.get(i), type))
            {
                return type.b(headers.get(i).toString());
            }
        }
        throw new NoSuchElementException("No header " + type.name());
    }


    @Override
    public boolean j(f_2<?> type)
    {
        for (e_2<?> header : headers)
        {
            if (matches(header, type))
            {
                return true;
            }
        }
        return false;
    }


    @Override
    public Iterator<e_2<?>> iterator()
    {
        return headers.iterator();
    }
}

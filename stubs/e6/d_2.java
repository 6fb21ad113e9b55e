// Stand-in for e6.d_2, a shortened library class: a cursor loader whose rows are sorted by the given
// order unless a query names its own (provider.query.FilterQuery).
package e6;

import app.query.CursorLoader;
import provider.query.DelegatingQuery;
import provider.query.FilterQuery;

public final class d_2<T> extends DelegatingQuery<T>
{
    public d_2(String sortOrder, CursorLoader<T> delegate)
    {
        super(new FilterQuery<>(sortOrder, delegate));
    }
}

// Stand-in for s5.b_2, a shortened library class: the columns of one column list followed by those of
// another.
package s5;

import app.query.ColumnList;
import app.query.f_2;

public final class b_2<T> implements f_2<T>
{
    private final ColumnList<T> first;
    private final ColumnList<T> second;


    public b_2(ColumnList<T> first, ColumnList<T> second)
    {
        this.first = first;
        this.second = second;
    }


    @Override
    public String[] toArray()
    {
        String[] a = first.toArray();
        String[] b = second.toArray();
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}

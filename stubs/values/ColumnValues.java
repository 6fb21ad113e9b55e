// Stand-in for the content-provider library's composite row data: applies the given value builders one
// after the other (as v5.b_2 does).
package values;

import app.query.ValuesBuilder;

public final class ColumnValues<T> extends v5.b_2<T>
{
    @SafeVarargs
    public ColumnValues(ValuesBuilder<? super T>... values)
    {
        super(values);
    }
}

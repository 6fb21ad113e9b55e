// Stand-in for v5.e_2, a shortened library class: puts the values that were read for the given columns
// back into those columns (null where none was read).
package v5;

import android.content.ContentProviderOperation;

import app.query.ColumnList;
import app.query.ColumnValues;
import app.query.Scope;
import app.query.ValuesBuilder;
import optional.OptionalValue;

public final class e_2<T> implements ValuesBuilder<T>
{
    private final ColumnList<? super T> columns;
    private final ColumnValues<? extends T> values;

    public e_2(ColumnList<? super T> columns, ColumnValues<? extends T> values)
    {
        this.columns = columns;
        this.values = values;
    }

    @Override
    public ContentProviderOperation.Builder applyTo(Scope scope, ContentProviderOperation.Builder builder)
    {
        for (String column : columns.toArray())
        {
            OptionalValue<String> value = values.read(column, (String s) -> s);
            builder = builder.withValue(column, value.hasValue() ? value.value() : null);
        }
        return builder;
    }
}

// Stand-in for v5.a_2, a shortened library class: puts one value into a column.
package v5;

import android.content.ContentProviderOperation;

import app.query.Scope;
import app.query.ValuesBuilder;

public class a_2<T> implements ValuesBuilder<T>
{
    private final String column;
    private final Object value;

    public a_2(String column, Object value)
    {
        this.column = column;
        this.value = value;
    }

    @Override
    public ContentProviderOperation.Builder applyTo(Scope scope, ContentProviderOperation.Builder builder)
    {
        return builder.withValue(column, value);
    }
}

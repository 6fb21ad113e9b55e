// Stand-in for the content-provider library's column value: puts one text value into a column.
package values;

import android.content.ContentProviderOperation;

import app.query.Scope;
import app.query.ValuesBuilder;

public final class ColumnValue<T> implements ValuesBuilder<T>
{
    private final String column;
    private final String value;


    public ColumnValue(String column, String value)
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

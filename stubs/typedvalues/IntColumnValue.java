// Stand-in for the content-provider library's integer column value: puts one int into a column.
package typedvalues;

import android.content.ContentProviderOperation;

import app.query.Scope;
import app.query.ValuesBuilder;

public final class IntColumnValue<T> implements ValuesBuilder<T>
{
    private final String column;
    private final int value;


    public IntColumnValue(String column, int value)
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

// Stand-in for the content-provider library's composite row data: applies the given value builders one
// after the other.
package values;

import android.content.ContentProviderOperation;

import app.query.Scope;
import app.query.ValuesBuilder;

public final class ColumnValues<T> implements ValuesBuilder<T>
{
    private final ValuesBuilder<? super T>[] values;


    @SafeVarargs
    public ColumnValues(ValuesBuilder<? super T>... values)
    {
        this.values = values;
    }


    @Override
    public ContentProviderOperation.Builder applyTo(Scope scope, ContentProviderOperation.Builder builder)
    {
        for (ValuesBuilder<? super T> value : values)
        {
            builder = value.applyTo(scope, builder);
        }
        return builder;
    }
}

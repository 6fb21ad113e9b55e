// Stand-in for zallaro.g_2, a shortened library class: the update of a row that was read, with the
// values of the given builder (zallaro.CountQuery).
package zallaro;

import android.content.ContentProviderOperation;

import app.query.Entity;
import app.query.Mutation;
import app.query.Row;
import app.query.Scope;
import app.query.ValuesBuilder;
import optional.OptionalValue;

public final class g_2<T> implements Mutation<T>
{
    private final Mutation<T> delegate;

    public g_2(Row<T> row, ValuesBuilder<T> values)
    {
        this.delegate = new CountQuery<T>(row, values);
    }

    @Override
    public ContentProviderOperation.Builder toBuilder(Scope scope)
    {
        return delegate.toBuilder(scope);
    }

    @Override
    public OptionalValue<Entity<T>> toResult()
    {
        return delegate.toResult();
    }
}

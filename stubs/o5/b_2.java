// Stand-in for o5.b_2, a shortened library class: the update of a row that was read, with the values
// of the given builder.
package o5;

import android.content.ContentProviderOperation;

import app.query.Entity;
import app.query.Mutation;
import app.query.Row;
import app.query.Scope;
import app.query.ValuesBuilder;
import optional.OptionalValue;
import zallaro.CountQuery;

public final class b_2<T> implements Mutation<T>
{
    private final Mutation<T> delegate;

    public b_2(Row<T> row, ValuesBuilder<T> values)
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

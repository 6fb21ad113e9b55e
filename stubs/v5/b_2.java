// Stand-in for v5.b_2, a shortened library class: applies the given value builders one after the
// other.
package v5;

import android.content.ContentProviderOperation;

import app.query.Scope;
import app.query.ValuesBuilder;

public class b_2<T> implements ValuesBuilder<T>
{
    private final ValuesBuilder<? super T>[] builders;

    @SafeVarargs
    public b_2(ValuesBuilder<? super T>... builders)
    {
        this.builders = builders;
    }

    @Override
    public ContentProviderOperation.Builder applyTo(Scope scope, ContentProviderOperation.Builder builder)
    {
        for (ValuesBuilder<? super T> b : builders)
        {
            builder = b.applyTo(scope, builder);
        }
        return builder;
    }
}

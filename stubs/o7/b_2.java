// Stand-in for o7.b_2, a shortened library class: marks an event dirty ("dirty" = 1), so the change
// is synced.
package o7;

import android.content.ContentProviderOperation;
import android.provider.CalendarContract;

import app.query.Scope;
import app.query.ValuesBuilder;

public final class b_2<T> implements ValuesBuilder<T>
{
    @Override
    public ContentProviderOperation.Builder applyTo(Scope scope, ContentProviderOperation.Builder builder)
    {
        return builder.withValue(CalendarContract.Events.DIRTY, 1);
    }
}

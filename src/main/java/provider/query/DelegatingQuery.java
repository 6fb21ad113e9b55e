/*
 * Base for cursor loaders that only compose others: query and factory go straight to the delegate
 * given at construction. Both are final, so a subclass decides its behaviour solely by the loader
 * it hands to the constructor.
 */
package provider.query;

import android.database.Cursor;
import android.os.RemoteException;

import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.UriBuilder;
import optional.OptionalValue;

public abstract class DelegatingQuery<T> implements CursorLoader<T> {
    private final CursorLoader<T> delegate;

    /**
     * Stored as given and used for every call.
     */
    public DelegatingQuery(CursorLoader<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Cursor query(
            UriBuilder uriBuilder,
            ColumnList<? super T> projection,
            Projection<? super T> selection,
            OptionalValue<String> sortOrder) throws RemoteException {
        return delegate.query(uriBuilder, projection, selection, sortOrder);
    }

    @Override
    public final QueryFactory<T> factory() {
        return delegate.factory();
    }
}

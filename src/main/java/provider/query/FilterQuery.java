/*
 * Supplies a fixed sort order to a delegate loader when the caller gives none; every other
 * argument and the factory pass through unchanged.
 */
package provider.query;

import android.database.Cursor;
import android.os.RemoteException;

import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.UriBuilder;
import fallback.FallbackValue;
import optional.OptionalValue;
import optionalsingle.PresentSingle;

public final class FilterQuery<T> implements CursorLoader<T> {
    private final CursorLoader<T> delegate;
    /**
     * Used only as the fallback sort order, not as a selection.
     */
    private final String filter;

    public FilterQuery(String filter, CursorLoader<T> delegate) {
        this.delegate = delegate;
        this.filter = filter;
    }

    /**
     * The delegate always receives a present sort order: with none given and filter "name ASC", it
     * gets "name ASC"; a caller's "date DESC" is kept instead.
     */
    @Override
    public Cursor query(
            UriBuilder uriBuilder,
            ColumnList<? super T> projection,
            Projection<? super T> selection,
            OptionalValue<String> sortOrder) throws RemoteException {
        // falls back to the configured value when no sort order is given
        return delegate.query(
                uriBuilder,
                projection,
                selection,
                new PresentSingle<>(new FallbackValue<>(sortOrder, filter)));
    }

    @Override
    public QueryFactory<T> factory() {
        // Returns the delegate's factory as is, so the fallback sort order is not attached to it.
        return delegate.factory();
    }
}

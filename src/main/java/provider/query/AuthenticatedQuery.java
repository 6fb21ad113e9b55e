/*
 * Runs queries through a delegate loader with the URI builder wrapped for one account: the
 * caller's builder is first wrapped by SyncAdapterUriBuilder, then by AccountUriBuilder with the
 * account. Projection, selection and sort order pass through untouched, and factory() pairs the
 * account with the delegate's factory in AuthenticatedQueryFactory.
 */
package provider.query;

import android.accounts.Account;
import android.database.Cursor;
import android.os.RemoteException;

import account.AccountUriBuilder;
import account.SyncAdapterUriBuilder;
import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.UriBuilder;
import factory.AuthenticatedQueryFactory;
import optional.OptionalValue;

public final class AuthenticatedQuery<T> implements CursorLoader<T> {
    private final Account account;
    private final CursorLoader<T> delegate;

    public AuthenticatedQuery(Account account, CursorLoader<T> delegate) {
        this.account = account;
        this.delegate = delegate;
    }

    @Override
    public Cursor query(
            UriBuilder uriBuilder,
            ColumnList<? super T> projection,
            Projection<? super T> selection,
            OptionalValue<String> sortOrder) throws RemoteException {
        // Unlike AccountQuery, the account goes into the URI builder rather than into the
        // selection.
        return delegate.query(
                new AccountUriBuilder(account,
                        new SyncAdapterUriBuilder(uriBuilder)),
                projection,
                selection,
                sortOrder
        );
    }

    @Override
    public QueryFactory<T> factory() {
        return new AuthenticatedQueryFactory<>(account, delegate.factory());
    }
}

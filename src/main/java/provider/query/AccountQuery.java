/*
 * Restricts a cursor loader to one account: each query's selection is AND-ed with an
 * AccountSelection for that account before being passed on, while URI builder, projection and sort
 * order go through unchanged. factory() pairs the same account with the delegate's factory in
 * AccountQueryFactory.
 */
package provider.query;

import android.accounts.Account;
import android.database.Cursor;
import android.os.RemoteException;

import app.db.selection.AccountSelection;
import app.db.selection.AndSelection;
import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.UriBuilder;
import factory.AccountQueryFactory;
import optional.OptionalValue;

public final class AccountQuery<T> implements CursorLoader<T> {
    private final CursorLoader<T> delegate;
    private final Account account;

    public AccountQuery(Account account, CursorLoader<T> delegate) {
        this.delegate = delegate;
        this.account = account;
    }

    @Override
    public Cursor query(
            UriBuilder uriBuilder,
            ColumnList<? super T> projection,
            Projection<? super T> selection,
            OptionalValue<String> sortOrder) throws RemoteException {
        // The caller's selection is the left operand and the account condition the right; the
        // delegate sees both as one combined selection.
        return delegate.query(
                uriBuilder,
                projection,
                new AndSelection<>(
                        selection,
                        new AccountSelection<>(account)
                ),
                sortOrder);
    }

    @Override
    public QueryFactory<T> factory() {
        return new AccountQueryFactory<>(account, delegate.factory());
    }
}

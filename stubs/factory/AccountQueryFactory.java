// Stand-in for the content-provider library's account-scoped table: inserts carry the account, other
// operations and queries are limited to the account's rows.
package factory;

import android.accounts.Account;
import android.content.ContentProviderClient;

import app.db.selection.AccountSelection;
import app.db.selection.AndSelection;
import app.query.ContractBatch;
import app.query.CursorLoader;
import app.query.Mutation;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.UriBuilder;
import provider.query.AccountQuery;
import zallaro.AccountTaggedBuilder;

public final class AccountQueryFactory<T> implements QueryFactory<T>
{
    private final Account account;
    private final QueryFactory<T> delegate;

    public AccountQueryFactory(Account account, QueryFactory<T> delegate)
    {
        this.account = account;
        this.delegate = delegate;
    }

    @Override
    public ContractBatch<T> queryTable(UriBuilder builder)
    {
        return new AccountTaggedBuilder<>(account, delegate.queryTable(builder));
    }

    @Override
    public Mutation<T> queryView(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return delegate.queryView(uriBuilder, accountOnly(projection));
    }

    @Override
    public Mutation<T> queryRaw(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return delegate.queryRaw(uriBuilder, accountOnly(projection));
    }

    @Override
    public Mutation<T> query(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return delegate.query(uriBuilder, accountOnly(projection));
    }

    @Override
    public CursorLoader<T> createSource(ContentProviderClient provider)
    {
        return new AccountQuery<>(account, delegate.createSource(provider));
    }

    private Projection<T> accountOnly(Projection<? super T> projection)
    {
        return new AndSelection<T>(projection, new AccountSelection<T>(account));
    }
}

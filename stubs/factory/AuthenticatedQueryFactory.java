// Stand-in for the content-provider library's table accessed as a sync adapter of an account: every
// URI carries the sync-adapter flag and the account.
package factory;

import android.accounts.Account;
import android.content.ContentProviderClient;

import account.AccountUriBuilder;
import account.SyncAdapterUriBuilder;
import app.query.ContractBatch;
import app.query.CursorLoader;
import app.query.Mutation;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.UriBuilder;
import provider.query.AuthenticatedQuery;

public final class AuthenticatedQueryFactory<T> implements QueryFactory<T>
{
    private final Account account;
    private final QueryFactory<T> delegate;

    public AuthenticatedQueryFactory(Account account, QueryFactory<T> delegate)
    {
        this.account = account;
        this.delegate = delegate;
    }

    @Override
    public ContractBatch<T> queryTable(UriBuilder builder)
    {
        return delegate.queryTable(authenticated(builder));
    }

    @Override
    public Mutation<T> queryView(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return delegate.queryView(authenticated(uriBuilder), projection);
    }

    @Override
    public Mutation<T> queryRaw(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return delegate.queryRaw(authenticated(uriBuilder), projection);
    }

    @Override
    public Mutation<T> query(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return delegate.query(authenticated(uriBuilder), projection);
    }

    @Override
    public CursorLoader<T> createSource(ContentProviderClient provider)
    {
        return new AuthenticatedQuery<>(account, delegate.createSource(provider));
    }

    private UriBuilder authenticated(UriBuilder builder)
    {
        return new AccountUriBuilder(account, new SyncAdapterUriBuilder(builder));
    }
}

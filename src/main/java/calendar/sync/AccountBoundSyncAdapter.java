/*
 * Decorates a QueryFactory so that every query it builds is tied to one Android account. Each of
 * the four query methods forwards to the delegate with the caller's UriBuilder wrapped in a new
 * AccountUriBuilder for that account, and passes any projection through as given. The delegate's
 * result comes back unchanged, and the only state is the two final fields set by the constructor.
 */
package calendar.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;

import account.AccountUriBuilder;
import app.query.ContractBatch;
import app.query.CursorLoader;
import app.query.Mutation;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.UriBuilder;
import provider.query.AccountQuery;

/**
 * Wraps a {@link QueryFactory} so that all its URIs are bound to a single Android account.
 */
public final class AccountBoundSyncAdapter<T> implements QueryFactory<T>
{
	private final QueryFactory<T> delegate;
	private final Account account;


	public AccountBoundSyncAdapter(Account account, QueryFactory<T> delegate)
	{
		this.delegate = delegate;
		this.account = account;
	}


	@Override
	public Mutation<T> query(UriBuilder uri, Projection projection)
	{
		return delegate.query(new AccountUriBuilder(account, uri), projection);
	}


	@Override
	public ContractBatch<T> queryTable(UriBuilder uri)
	{
		return delegate.queryTable(new AccountUriBuilder(account, uri));
	}


	@Override
	public Mutation<T> queryView(UriBuilder uri, Projection projection)
	{
		return delegate.queryView(new AccountUriBuilder(account, uri), projection);
	}


	@Override
	public Mutation<T> queryRaw(UriBuilder uri, Projection projection)
	{
		return delegate.queryRaw(new AccountUriBuilder(account, uri), projection);
	}


	@Override
	public CursorLoader<T> createSource(ContentProviderClient client)
	{
		// Here no URI is wrapped; instead the account is applied to the loader that the delegate
		// builds for this client.
		return new AccountQuery<>(account, delegate.createSource(client));
	}
}

package zallaro;

import android.accounts.Account;
import android.content.ContentProviderOperation;

import optional.OptionalValue;
import app.query.ContractBatch;
import app.query.Entity;
import app.query.Scope;

/**
 * A {@link ContractBatch} that adds the type and name of the given account to the operations built by a delegate {@link ContractBatch}.
 */
public final class AccountTaggedBuilder<T> implements ContractBatch<T>
{
	private final ContractBatch<T> delegate;
	private final Account account;


	/**
	 * Constructor.
	 * 
	 * @param account
	 *            The account to add to the delegate.
	 * @param delegate
	 *            The delegate.
	 */
	public AccountTaggedBuilder(Account account, ContractBatch<T> delegate)
	{
		this.delegate = delegate;
		this.account = account;
	}


	@Override
	public OptionalValue<Entity<T>> toResult()
	{
		return delegate.toResult();
	}


	@Override
	public ContentProviderOperation.Builder toBuilder(Scope scope)
	{
		// The account values are set after the delegate's values, so they replace any account_type
		// or account_name the delegate set.
		return delegate.toBuilder(scope).withValue("account_type", account.type).withValue("account_name", account.name);
	}

}

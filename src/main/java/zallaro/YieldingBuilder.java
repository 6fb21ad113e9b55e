/*
 * Mutation decorator that marks the delegate's operation as a yield point, letting
 * ContentResolver.applyBatch yield the database transaction there; the result passes through
 * unchanged.
 */
package zallaro;

import android.content.ContentProviderOperation;

import optional.OptionalValue;
import app.query.Entity;
import app.query.Mutation;
import app.query.Scope;

public final class YieldingBuilder<T> implements Mutation<T>
{
	private final Mutation<T> delegate;


	public YieldingBuilder(Mutation<T> delegate)
	{
		this.delegate = delegate;
	}


	@Override
	public OptionalValue<Entity<T>> toResult()
	{
		return delegate.toResult();
	}


	@Override
	public ContentProviderOperation.Builder toBuilder(Scope scope)
	{
		return delegate.toBuilder(scope).withYieldAllowed(true);
	}

}

/*
 * ContractBatch that takes an operation builder from the source's queryTable, called with the
 * identity URI builder and no filter, and lets the mapper apply its values to it. toResult is
 * always absent, so no entity is reported.
 */
package zallaro;

import android.content.ContentProviderOperation;

import account.IdentityUriBuilder;
import optional.OptionalValue;
import optionals.Absent;
import app.query.ContractBatch;
import app.query.Entity;
import app.query.QueryFactory;
import app.query.Scope;
import app.query.ValuesBuilder;

public final class SingleQuery<T> implements ContractBatch<T>
{
	private final QueryFactory<T> source;
	private final ValuesBuilder<T> mapper;


	public SingleQuery(QueryFactory<T> source, ValuesBuilder<T> mapper)
	{
		this.source = source;
		this.mapper = mapper;
	}


	@Override
	public OptionalValue<Entity<T>> toResult()
	{
		return Absent.absent();
	}


	@Override
	public ContentProviderOperation.Builder toBuilder(Scope scope)
	{
		// The table builder is created first, then the mapper adds values to it.
		return mapper.applyTo(scope, source.queryTable(IdentityUriBuilder.IDENTITY).toBuilder(scope));
	}

}

/*
 * Builds an operation from the source's queryView, called with the identity URI builder and the
 * given filter, and lets the mapper apply its values to that builder. toResult is always absent.
 */
package zallaro;

import android.content.ContentProviderOperation;

import account.IdentityUriBuilder;
import optional.OptionalValue;
import optionals.Absent;
import app.query.Entity;
import app.query.Mutation;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.Scope;
import app.query.ValuesBuilder;

public final class FilteredQuery<T> implements Mutation<T>
{
	private final QueryFactory<T> source;
	private final ValuesBuilder<T> mapper;
	/**
	 * Typed with super T so a filter written for a wider type can restrict this one.
	 */
	private final Projection<? super T> filter;


	public FilteredQuery(QueryFactory<T> source, ValuesBuilder<T> mapper, Projection<? super T> filter)
	{
		this.source = source;
		this.mapper = mapper;
		this.filter = filter;
	}


	@Override
	public OptionalValue<Entity<T>> toResult()
	{
		return Absent.absent();
	}


	@Override
	public ContentProviderOperation.Builder toBuilder(Scope scope)
	{
		// The view builder is produced first, then the mapper adds values to it.
		return mapper.applyTo(scope, source.queryView(IdentityUriBuilder.IDENTITY, filter).toBuilder(scope));
	}

}

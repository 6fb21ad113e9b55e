/*
 * Mutation that updates the source row's entity: the entity is bound to the scope, an update
 * operation is taken from that binding, and the mapper adds its values. Unlike the insert and
 * delete mutations, its result is present and holds that entity.
 */
package zallaro;

import android.content.ContentProviderOperation;

import optional.OptionalValue;
import optionals.Present;
import app.query.Entity;
import app.query.Mutation;
import app.query.Row;
import app.query.Scope;
import app.query.ValuesBuilder;

public final class CountQuery<T> implements Mutation<T>
{
	private final Row<T> source;
	private final ValuesBuilder<T> mapper;


	public CountQuery(Row<T> source, ValuesBuilder<T> mapper)
	{
		this.source = source;
		this.mapper = mapper;
	}


	@Override
	public OptionalValue<Entity<T>> toResult()
	{
		return new Present<Entity<T>>(source.entity());
	}


	@Override
	public ContentProviderOperation.Builder toBuilder(Scope scope)
	{
		// Binding happens per call, so each scope yields its own update builder.
		return mapper.applyTo(scope, scope.bind(source.entity()).updateOp(scope));
	}

}

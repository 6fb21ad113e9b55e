/*
 * Mutation that inserts the source row's entity: the entity is bound to the scope, an insert
 * operation is taken from that binding, and the mapper adds its values. toResult is always absent.
 */
package zallaro;

import android.content.ContentProviderOperation;

import optional.OptionalValue;
import optionals.Absent;
import app.query.Entity;
import app.query.Mutation;
import app.query.Row;
import app.query.Scope;
import app.query.ValuesBuilder;

public final class QueryOperation<T> implements Mutation<T>
{
	private final Row<T> source;
	private final ValuesBuilder<T> mapper;


	public QueryOperation(Row<T> source, ValuesBuilder<T> mapper)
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
		// Binding happens per call, so each scope yields its own insert builder.
		return mapper.applyTo(scope, scope.bind(source.entity()).insertOp(scope));
	}

}

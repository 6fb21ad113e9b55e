/*
 * Mutation that deletes: toBuilder returns the delete operation of the wrapped writer unchanged,
 * and toResult is always absent.
 */
package zallaro;

import android.content.ContentProviderOperation;

import optional.OptionalValue;
import optionals.Absent;
import app.query.Entity;
import app.query.Mutation;
import app.query.Row;
import app.query.Scope;
import app.query.Writer2;
import source.CursorSource;

public final class DirectOperation<T> implements Mutation<T>
{
	private final Writer2<T> source;


	public DirectOperation(Writer2<T> source)
	{
		this.source = source;
	}


	public DirectOperation(Row<T> row)
	{
		// A row is wrapped in a CursorSource, so both constructors reach the same deleteOp path.
		this(new CursorSource(row));
	}


	@Override
	public OptionalValue<Entity<T>> toResult()
	{
		return Absent.absent();
	}


	@Override
	public ContentProviderOperation.Builder toBuilder(Scope scope)
	{
		return source.deleteOp(scope);
	}

}

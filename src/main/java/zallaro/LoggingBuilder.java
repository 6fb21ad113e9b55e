/*
 * Mutation decorator that passes the delegate's builder and result through unchanged, sending a
 * string form of each built operation to the sink as a side effect.
 */
package zallaro;

import android.content.ContentProviderOperation;

import optional.OptionalValue;
import app.query.Entity;
import app.query.Mutation;
import app.query.Scope;
import sink.Sink;

public final class LoggingBuilder<T> implements Mutation<T>
{
	private final Sink<String> sink;
	private final Mutation<T> delegate;


	public LoggingBuilder(Sink<String> sink, Mutation<T> delegate)
	{
		this.sink = sink;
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
		ContentProviderOperation.Builder builder = delegate.toBuilder(scope);
		// build() is called only to render the operation; the builder itself is returned, so the
		// caller can still build it again.
		sink.accept(builder.build().toString());
		return builder;
	}
}

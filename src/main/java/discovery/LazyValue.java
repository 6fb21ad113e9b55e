package discovery;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import suppliers.IterableSupplier;

/**
 * The value of an {@link IterableSupplier}, computed on an {@link Executor} the first time it's asked for. An exception of the supplier is
 * thrown by {@link #value()} as it is.
 */
public final class LazyValue<T extends Iterable>
{
	private final FutureTask<Iterable> task;
	private final Executor executor;
	private boolean started;


	public LazyValue(final IterableSupplier supplier, Executor executor)
	{
		this.task = new FutureTask<Iterable>(supplier::get);
		this.executor = executor;
	}


	public T value()
	{
		synchronized (this)
		{
			if (!started)
			{
				started = true;
				executor.execute(task);
			}
		}
		try
		{
			return (T) task.get();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted", e);
		}
		catch (ExecutionException e)
		{
			LazyValue.<RuntimeException> rethrow(e.getCause());
			return null;
		}
	}


	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void rethrow(Throwable e) throws E
	{
		throw (E) e;
	}
}

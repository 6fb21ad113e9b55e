package font.loader;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import function.Consumer;


/**
 * Runs font requests off the main thread.
 */
final class RequestExecutor
{
	private RequestExecutor()
	{
	}


	/**
	 * An executor with one thread of the given name and priority that ends after keepAliveMillis without work.
	 */
	static ThreadPoolExecutor createDefaultExecutor(final String threadName, final int priority, int keepAliveMillis)
	{
		ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(),
			runnable -> new Thread(() -> {
				Process.setThreadPriority(priority);
				runnable.run();
			}, threadName));
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}


	/**
	 * Runs the callable on the executor and hands its result to the consumer on the calling thread's looper (or the main
	 * looper).
	 */
	static <T> void execute(Executor executor, final Callable<T> callable, final Consumer<T> consumer)
	{
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		final Handler handler = new Handler(looper);
		executor.execute(() -> {
			T result;
			try
			{
				result = callable.call();
			}
			catch (Exception e)
			{
				result = null;
			}
			final T value = result;
			handler.post(() -> consumer.accept(value));
		});
	}


	/**
	 * Runs the callable on the executor and waits for its result at most timeoutMillis.
	 */
	static <T> T submit(ExecutorService executor, Callable<T> callable, int timeoutMillis) throws InterruptedException
	{
		Future<T> future = executor.submit(callable);
		try
		{
			return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
		}
		catch (ExecutionException e)
		{
			throw new RuntimeException(e);
		}
		catch (TimeoutException e)
		{
			throw new InterruptedException("timeout");
		}
	}
}

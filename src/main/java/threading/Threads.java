package threading;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;


/**
 * The thread pool that listeners hand their work to, off the main thread.
 */
public final class Threads
{
	public static final Executor executor = Executors.newCachedThreadPool();


	private Threads()
	{
	}
}

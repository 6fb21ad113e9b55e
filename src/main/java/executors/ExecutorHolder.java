package executors;

import java.util.concurrent.Executor;

/**
 * The executors of the app.
 */
public final class ExecutorHolder
{
	private static final Executor DIRECT = new Executor()
	{
		@Override
		public void execute(Runnable command)
		{
			command.run();
		}
	};


	private ExecutorHolder()
	{
	}


	/**
	 * @return The default executor: it runs each task right away on the calling thread, so requests of one client stay in sequence.
	 */
	public static Executor getDefault()
	{
		return DIRECT;
	}
}

package batch;

/**
 * Works off the batches its scheduler hands out, one after the other.
 */
public abstract class BatchJob
{
	private final JobScheduler2 scheduler;
	private volatile boolean cancelled;


	public BatchJob(JobScheduler2 scheduler)
	{
		this.scheduler = scheduler;
	}


	/**
	 * Processes one batch.
	 */
	protected abstract boolean process(BatchItem[] items);


	/**
	 * Called before the first batch.
	 */
	public void start()
	{
		cancelled = false;
	}


	/**
	 * Called after the last batch.
	 */
	protected void finish()
	{
	}


	/**
	 * Makes a running job stop before its next batch.
	 */
	public void prepare()
	{
		cancelled = true;
	}


	/**
	 * Runs the job until the scheduler has no batch left or the job was told to stop, then finishes it.
	 */
	public void stop()
	{
		start();
		while (!cancelled && scheduler.hasNext())
		{
			process(scheduler.next());
		}
		finish();
	}
}

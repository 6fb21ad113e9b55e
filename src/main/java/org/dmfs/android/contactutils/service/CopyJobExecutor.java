/*
 * Runs BaseTask jobs on a thread pool while keeping its own list of submitted jobs, so a caller
 * can later reach every job still listed. submitJob lists a job before handing it to execute,
 * removeJob drops it when its owner learns it finished, and cancelJobs calls prepare on each job
 * in a snapshot of the list. Rejected runnables are dropped by an empty handler but stay listed
 * until removeJob is called.
 */
package org.dmfs.android.contactutils.service;

import tasks.BaseTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor that keeps track of submitted tasks and silently ignores rejected ones.
 */

public class CopyJobExecutor extends ThreadPoolExecutor
{
	ArrayList<BaseTask> pendingJobs;

	public CopyJobExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
		BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		pendingJobs = new ArrayList<BaseTask>(5);
		setRejectedExecutionHandler(new RejectedExecutionHandler()
		{
			@Override
			public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor)
			{
			}
		});
	}

	/**
	 * submit a runnable to the ThreadPoolExecutor
	 * 
	 * @param job
	 *            a runnable
	 */
	public void submitJob(BaseTask job)
	{
		synchronized (pendingJobs)
		{
			pendingJobs.add(job);
		}
		super.execute(job);
	}

	public void removeJob(BaseTask task)
	{
		if (task != null)
			synchronized (pendingJobs)
			{
				if (pendingJobs.contains(task))
					pendingJobs.remove(task);
			}
	}

	public void cancelJobs()
	{
		ArrayList<BaseTask> jobs;
		synchronized (pendingJobs)
		{
			// Copying under the lock lets prepare run outside it, so adds or removes from other
			// threads cannot disturb the iteration.
			jobs = new ArrayList<BaseTask>(pendingJobs);
		}
		Iterator<BaseTask> i = jobs.iterator();
		while (i.hasNext())
		{
			BaseTask j = i.next();
			if (j != null)
				j.prepare();
		}
	}
}

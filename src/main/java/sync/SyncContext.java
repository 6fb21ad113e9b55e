package sync;

/**
 * What a sync passes on to the entities it commits (e.g. the calendar resource being synced).
 */
public class SyncContext
{
	private boolean aborted = false;


	/**
	 * Asks the sync to stop after the current entity (e.g. when the server returns no version for a new resource).
	 */
	public void abort()
	{
		aborted = true;
	}


	public boolean isAborted()
	{
		return aborted;
	}
}

package syncrun;

/**
 * The flags a {@link SyncRunner} syncs with (a bit mask the sources check with {@link sync.SyncSource#supportsFlags(int)}).
 */
public final class SyncMode
{
	public final int flags;


	public SyncMode(int flags)
	{
		this.flags = flags;
	}
}

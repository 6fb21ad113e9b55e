/*
 * A SyncContext that carries one boolean flag, fixed at construction and read through getEnabled.
 */
package app.contacts;

import sync.SyncContext;

public class FlagOption extends SyncContext
{
	private final boolean enabled;


	public FlagOption(boolean enabled)
	{
		this.enabled = enabled;
	}


	public boolean getEnabled()
	{
		return enabled;
	}

}

package org.dmfs.webdav;

import settings.BaseSettings;

/**
 * The configuration a DAV client hands to the readers of its multistatus responses.
 */
public final class MultiStatusHandlers
{
	private final BaseSettings settings;


	public MultiStatusHandlers(BaseSettings settings)
	{
		this.settings = settings;
	}


	public BaseSettings getSettings()
	{
		return settings;
	}
}

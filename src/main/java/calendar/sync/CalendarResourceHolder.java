package calendar.sync;

import org.dmfs.dav.resources.AbstractCalendarResource;

import sync.SyncContext;

/**
 * A data holder class for holding {@link AbstractCalendarResource}s.
 *
 */
public class CalendarResourceHolder extends SyncContext
{
	/**
	 * Stays null until setResourceName is called.
	 */
	private String resourceName;
	private final AbstractCalendarResource resource;
	
	
	public CalendarResourceHolder(AbstractCalendarResource resource)
	{
		this.resource = resource;
	}
	
	/**
	 * @return the resourceName
	 */
	public String getResourceName()
	{
		return resourceName;
	}
	
	
	/**
	 * @return the resource
	 */
	public AbstractCalendarResource getResource()
	{
		return resource;
	}


	/**
	 * @param resourceName the resourceName to set
	 */
	public CalendarResourceHolder setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
		return this;
	}
}

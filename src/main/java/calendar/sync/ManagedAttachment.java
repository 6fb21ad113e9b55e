package calendar.sync;

import android.database.Cursor;

import model.SyncEntity;
import property.CalendarProperty;
import org.dmfs.mimedir.icalendar.TextEntity;
import parser.InvalidFormatException;
import exceptions.PropertyNotFoundException;
import security.DigestFailedException;

/**
 * Store managed attachment in the database.
 */
public class ManagedAttachment extends ExtendedProperty implements AttachmentInfo
{
	public static final String MANAGED_ATTACHMENT = "ManagedAttachment";


	/**
	 * Creates an {@link ManagedAttachment} from a cursor. The cursor must be positioned on the current row.
	 *
	 * @param cursor The cursor, it must be positioned on the row.
	 */
	public ManagedAttachment(Cursor cursor)
	{
		super(cursor);
	} 

	/**
	 * Creates a new {@link ManagedAttachment} entity from a {@link CalendarProperty}.
	 *
	 * @param property The property we want to store.
	 */
	public ManagedAttachment(CalendarProperty property)
	{
		try
		{
			// Any ATTACH property with a MANAGED-ID is managed, whatever its VALUE.
			if (!"ATTACH".equalsIgnoreCase(property.getName())                  //
				|| ((TextEntity) property).getParameter("MANAGED-ID") == null) //
			{
				throw new IllegalArgumentException("not a managed attachment");
			}

			// The MANAGED-ID is the source used for matching.
			values.put("_s", ((TextEntity) property).getParameter("MANAGED-ID"));
			values.put("url", ((TextEntity) property).getText());
			// SIZE is stored as given; when it is absent, getSize throws NumberFormatException.
			values.put("size", ((TextEntity) property).getParameter("SIZE"));
			values.put("filename", ((TextEntity) property).getParameter("FILENAME"));
			values.put("fmttype", ((TextEntity) property).getParameter("FMTTYPE"));
		}
		catch (PropertyNotFoundException | InvalidFormatException | DigestFailedException e)
		{
			throw new IllegalArgumentException("not a managed attachment", e);
		}
	}


	/**
	 * Creates a managed attachment from an existing SyncEntity of the same type.
	 *
	 * @param otherEntity The entity to copy.
	 */
	public ManagedAttachment(SyncEntity otherEntity)
	{
		super(otherEntity);
	}


	@Override
	public String getUrl()
	{
		return values.get("url");
	}


	@Override
	public String getFileName()
	{
		return values.get("filename");
	}


	@Override
	public long getSize()
	{
		return Long.parseLong(values.get("size"));
	}


	@Override
	public String getTypeName()
	{
		return MANAGED_ATTACHMENT;
	}
}

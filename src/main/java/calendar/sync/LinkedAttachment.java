package calendar.sync;

import android.database.Cursor;

import model.SyncEntity;
import property.CalendarProperty;
import org.dmfs.mimedir.icalendar.TextEntity;
import parser.InvalidFormatException;
import exceptions.PropertyNotFoundException;
import security.DigestFailedException;

/**
 * Store a linked attachment in the database.
 */
public class LinkedAttachment extends ExtendedProperty implements AttachmentInfo
{
	public static final String LINKED_ATTACHMENT = "LinkedAttachment";


	/**
	 * Creates a {@link LinkedAttachment} from a cursor. The cursor must be positioned on the current row.
	 *
	 * @param cursor The cursor, it must be positioned on the row.
	 */
	protected LinkedAttachment(Cursor cursor)
	{
		super(cursor);
	}


	/**
	 * Create a new {@link LinkedAttachment} entity from a {@link CalendarProperty}.
	 *
	 * @param property The property we want to store.
	 */
	public LinkedAttachment(CalendarProperty property)
	{
		try
		{
			// Linked means ATTACH without MANAGED-ID whose VALUE is not BINARY, including a
			// missing VALUE parameter.
			if (!"ATTACH".equalsIgnoreCase(property.getName())                 //
				|| ((TextEntity) property).getParameter("MANAGED-ID") != null //
				|| "BINARY".equalsIgnoreCase(((TextEntity) property).getParameter("VALUE")))
			{
				throw new IllegalArgumentException("not a linked attachment");
			}

			String value = ((TextEntity) property).getText();
			// URLs over 8192 characters are rejected, and the message shows only the first 32. A
			// null text passes this check.
			if (value != null && value.length() > 8192)
			{
				throw new IllegalArgumentException("URL '" + value.substring(0, 32) + "...' too long: " + value.length() + " Bytes");
			}
			// The URL itself is the source, so two links match when their URLs are equal.
			values.put("_s", value);
			values.put("url", value);
			// The size is always "0" for linked attachments.
			values.put("size", "0");
			values.put("filename", ((TextEntity) property).getParameter("FILENAME"));
			values.put("fmttype", ((TextEntity) property).getParameter("FMTTYPE"));
		}
		catch (PropertyNotFoundException | InvalidFormatException | DigestFailedException e)
		{
			throw new IllegalArgumentException("not a linked attachment", e);
		}
	}


	/**
	 * Creates a linked attachment from an existing SyncEntity of the same type.
	 *
	 * @param otherEntity The entity to copy.
	 */
	public LinkedAttachment(SyncEntity otherEntity)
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
		return LINKED_ATTACHMENT;
	}
}

package calendar.sync;

import android.database.Cursor;

import model.SyncEntity;
import property.CalendarProperty;
import org.dmfs.mimedir.icalendar.TextEntity;
import parser.InvalidFormatException;
import exceptions.PropertyNotFoundException;
import util.CertificateUtils;
import security.DigestFailedException;

/**
 * Store an inline attachment in the database.
 */
public class InlineAttachment extends ExtendedProperty implements AttachmentInfo
{
	public static final String INLINE_ATTACHMENT = "InlineAttachment";


	/**
	 * Creates an {@link InlineAttachment} from a cursor. The cursor must be positioned on the current row.
	 *
	 * @param cursor The cursor, it must be positioned on the row.
	 */
	public InlineAttachment(Cursor cursor)
	{
		super(cursor);
	}


	/**
	 * Create a new {@link InlineAttachment} entity from a {@link CalendarProperty}.
	 *
	 * @param property The property we want to store.
	 */
	public InlineAttachment(CalendarProperty property)
	{
		try
		{
			// Only ATTACH properties without MANAGED-ID and with VALUE=BINARY are inline.
			// LinkedAttachment uses the same test with the VALUE check negated, so the two never
			// overlap.
			if (!"ATTACH".equalsIgnoreCase(property.getName())
				|| ((TextEntity) property).getParameter("MANAGED-ID") != null
				|| !"BINARY".equalsIgnoreCase(((TextEntity) property).getParameter("VALUE")))
			{
				throw new IllegalArgumentException("not an inline attachment");
			}

			String value = ((TextEntity) property).getText();
			String md5 = md5Hash(value);
			// The hash of the encoded content is the source, so equal contents match as the same
			// attachment.
			values.put("_s", md5);
			values.put("hash", md5);
			// The decoded size is estimated from the Base64 text as three bytes per four
			// characters, e.g. 16 characters give 12.
			values.put("size", Integer.toString((value.length() / 4) * 3));
			values.put("filename", ((TextEntity) property).getParameter("FILENAME"));
			values.put("fmttype", ((TextEntity) property).getParameter("FMTTYPE"));
		}
		catch (PropertyNotFoundException | InvalidFormatException | DigestFailedException e)
		{
			throw new IllegalArgumentException("not an inline attachment", e);
		}
	}


	/**
	 * Creates an inline attachment from an existing SyncEntity of the same type.
	 *
	 * @param otherEntity The entity to copy.
	 */
	public InlineAttachment(SyncEntity otherEntity)
	{
		super(otherEntity);
	}


	/**
	 * Create an MD5 hash of the given string.
	 *
	 * @param value The string to create the MD5 for.
	 *
	 * @return The hash.
	 */
	public static String md5Hash(String value)
	{
		// Hex form of the MD5 digest of value.
		return CertificateUtils.toHex("", CertificateUtils.digest("MD5", value));
	}


	@Override
	public String getUrl()
	{
		return null;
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
		return INLINE_ATTACHMENT;
	}
}

/*
 * Holds one contact birthday as a Date. The Date is loaded from a contacts event row, matched and
 * compared against another BirthdaySource, and written back as a queued provider operation.
 * Loading tries the configured ContactsManager.dateFormat, then each datePatterns entry, then a
 * plain millisecond number, and returns as soon as one succeeds. copyFrom or markDeleted set the
 * flags that queueOperation turns into an insert, update or delete, after which the flags are
 * cleared. Parsing and formatDate share one static UTC SimpleDateFormat, and each sets its pattern
 * before use.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.contacts.ContactsManager;
import app.contacts.RawContactEditor;
import sync.SyncContext;
import contacts.BirthdaySource;
import model.SyncEntity;

/**
 * A {@link SyncEntity} to represent a birthday of a contact.
 */
public class BirthdayEntry extends ContactEntry implements BirthdaySource
{

	/**
	 * Used for both parsing and formatting, so stored text is read and written in the same zone.
	 */
	private final static TimeZone utc = TimeZone.getTimeZone("UTC");

	/**
	 * A list of date patterns used to parse unknown dates.
	 */
	private final static String[] datePatterns = { "yyyy-MM-dd", "yyyyMMdd", "dd.MM.yyyy", "MM/dd/yyyy",
			"--MM-dd", "dd.MM.", // partial dates
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mmZ", "yyyy-MM-dd HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ" };

	private final static SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Stays null when no parse step succeeds.
	 */
	private Date date;


	public BirthdayEntry(Cursor cursor) throws IOException
	{
		defaultFormat.setTimeZone(utc);
		if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			// Only event rows of the birthday type are loaded; anniversaries and other event types
			// throw.
			if (cursor.getInt(cursor.getColumnIndex(Data.DATA2)) == CommonDataKinds.Event.TYPE_BIRTHDAY)
			{
				rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));

				String format = ContactsManager.dateFormat;
				String dateText = cursor.getString(cursor.getColumnIndex(Data.DATA1));

				try
				{
					if (format.equals("long"))
					{
						date = new Date(Long.parseLong(dateText));
					}
					else
					{
						defaultFormat.applyPattern(format);

						date = defaultFormat.parse(dateText);
					}
					// Skips every fallback once the configured format has parsed the text.
					return;
				}
				catch (Exception e)
				{
					date = null;
				}

				// try the known date patterns
				out: for (String pattern : datePatterns)
				{
					defaultFormat.applyPattern(pattern);
					try
					{
						date = defaultFormat.parse(dateText);
						break out;
					}
					catch (Exception e)
					{
						// no, keep trying
					}
				}

				// Reached only when every pattern failed.
				if (date == null)
				{
					try
					{
						// Accepts an unsigned or minus-signed digit string, e.g. "86400000"
						// becomes one day after the epoch; any other text leaves date null without
						// throwing.
						if (TextUtils.isDigitsOnly(dateText) || (TextUtils.isDigitsOnly(dateText.substring(1)) && dateText.startsWith("-")))
						{
							date = new Date(Long.parseLong(dateText));
							return;
						}
					}
					catch (Exception e)
					{
						// could not parse the date
						date = null;
					}
				}

			}
			else
			{
				throw new IOException("Type is not Birthday");
			}
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}


	public BirthdayEntry(SyncEntity other) throws Exception
	{
		// The base constructor throws IOException for a non-BirthdaySource and leaves rowId -1, so
		// the first queueOperation inserts.
		super(other);
	}


	@Override
	public boolean isSameEntity(SyncEntity other) throws Exception
	{
		return isSameType(other) && getId().equals(other.getId());
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		// A null date is ignored, so a source without one cannot clear a known birthday.
		Date newDate = ((BirthdaySource) other).getDate();
		if (newDate != null)
		{
			date = newDate;
			// mark this entry dirty
			dirty = true;
		}
	}


	@Override
	public boolean isUpToDate(SyncEntity other) throws Exception
	{
		// Compared with Date.equals, i.e. down to the millisecond.
		return isSameEntity(other) && date != null && date.equals(((BirthdaySource) other).getDate());
	}


	@Override
	public String getId()
	{
		// Fixed id: isSameEntity treats any BirthdaySource reporting this id as the same entity.
		return "org.dmfs.sync.entities.contacts.SyncBirthday";
	}


	@Override
	public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException
	{
		// Returns false and queues nothing while both flags are clear.
		if (dirty || deleted)
		{
			if (deleted)
			{
				rawContact.deleteData(rowId);
				deleted = false;
			}
			else
			{
				// -1 means no row exists yet and needs an insert; -2 is refused with an
				// IOException; other ids update their row.
				ContentProviderOperation.Builder builder;

				// first build the operation
				if (rowId == -1)
				{
					builder = rawContact.createDataInsert();
				}
				else if (rowId == -2)
				{
					throw new IOException("can not update new entry");
				}
				else
				{
					builder = rawContact.createDataUpdate(rowId);
				}

				builder.withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
				// Either millisecond text or a UTC string in the configured pattern, depending on
				// ContactsManager.dateFormat.
				builder.withValue(Data.DATA1, formatDate(date));
				builder.withValue(Data.DATA2, CommonDataKinds.Event.TYPE_BIRTHDAY);

				rawContact.submit(builder);

			}

			dirty = false;
			return true;
		}
		return false;

	}


	private static String formatDate(Date date)
	{
		String format = ContactsManager.dateFormat;

		if (format.equals("long"))
		{
			return Long.toString(date.getTime());
		}

		// Resets zone and pattern because the shared formatter may still hold the last pattern
		// tried while parsing.
		defaultFormat.setTimeZone(utc);
		defaultFormat.applyPattern(format);
		return defaultFormat.format(date);

	}


	@Override
	protected boolean isSameType(SyncEntity other)
	{
		return BirthdaySource.class.isInstance(other);
	}


	@Override
	public Date getDate()
	{
		return date;
	}

}

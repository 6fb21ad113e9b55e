/*
 * Holds one contact anniversary as a Date. The Date is read from a contacts event row, compared
 * with another AnniversarySource during sync, and written back as a queued provider operation. The
 * cursor constructor first parses the stored text with ContactsManager.dateFormat, then tries a
 * list of known patterns, and finally tries a plain millisecond number. The dirty and deleted
 * flags, set by copyFrom or markDeleted, decide what queueOperation emits: an insert for row id
 * -1, an update for a real row id, or a delete. Parsing and formatDate share one static
 * SimpleDateFormat, and each sets its pattern before use.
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
import logging.Logger;
import sync.SyncContext;
import contacts.AnniversarySource;
import model.SyncEntity;

public class AnniversaryEntry extends ContactEntry implements AnniversarySource
{
	/**
	 * A list of date patterns used to parse unknown dates.
	 */
	private final static String[] datePatterns = { "yyyy-MM-dd", "yyyyMMdd", "dd.MM.yyyy", "MM/dd/yyyy",
			"--MM-dd", "dd.MM.", // partial dates
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mmZ", "yyyy-MM-dd HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ" };

	/**
	 * Shared by every instance; the constructor and formatDate change its pattern and time zone in
	 * place.
	 */
	private final static SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Null when no parse step succeeded.
	 */
	private Date date;


	public AnniversaryEntry(Cursor cursor) throws IOException
	{
		// Set before parsing so text is read in UTC, the same zone formatDate writes with.
		defaultFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			// Only the anniversary event type is loaded; other event types, such as birthdays, are
			// rejected with an IOException.
			if (cursor.getInt(cursor.getColumnIndex(Data.DATA2)) == CommonDataKinds.Event.TYPE_ANNIVERSARY)
			{
				rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));

				Logger.debug("org.dmfs.contacts.entity.ContactAnniversary",
						"Create birthday from db " + cursor.getString(cursor.getColumnIndex(Data.DATA1)));

				String format = ContactsManager.dateFormat;
				String dateText = cursor.getString(cursor.getColumnIndex(Data.DATA1));

				try
				{
					// "long" means DATA1 holds milliseconds since the epoch, e.g. "1000" gives a
					// Date one second after the epoch.
					if (format.equals("long"))
					{
						date = new Date(Long.parseLong(dateText));
					}
					else
					{

						defaultFormat.applyPattern(format);
						date = defaultFormat.parse(dateText);
					}
				}
				catch (Exception e)
				{
					// Reset so the check below can tell whether any pattern matched.
					date = null;

					// try the known date patterns
					out: for (String pattern : datePatterns)
					{
						defaultFormat.applyPattern(pattern);
						try
						{
							date = defaultFormat.parse(dateText);
							break out;
						}
						catch (Exception ex)
						{
							// no, keep trying
						}
					}

					if (date == null)
					{
						try
						{
							// Last resort for a signed millisecond count: "-5000" passes because
							// everything after the minus is digits, and it becomes five seconds
							// before the epoch.
							if (TextUtils.isDigitsOnly(dateText) || (TextUtils.isDigitsOnly(dateText.substring(1)) && dateText.startsWith("-")))
							{
								date = new Date(Long.parseLong(dateText));
							}
						}
						catch (Exception ex)
						{
							// could not parse the date
							date = null;
						}
					}
				}

				Logger.debug("org.dmfs.contacts.entity.ContactAnniversary",
						"Create Anniversary from db " + (date == null ? "unknown date format" : date.toString()));

			}
			else
			{
				throw new IOException("Type is not Anniversary");
			}
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}


	public AnniversaryEntry(SyncEntity other) throws Exception
	{
		// The base constructor sets row id -1 and calls copyFrom, so date is already filled when
		// it is logged.
		super(other);
		Logger.debug("org.dmfs.contacts.entity.ContactAnniversary", "Create Anniversary from entity " + (date == null ? "unknown date" : date.toString()));
	}


	@Override
	public Date getDate()
	{
		return date;
	}


	@Override
	public boolean isSameEntity(SyncEntity other) throws Exception
	{
		// The id is a fixed string, so any AnniversarySource reporting that same id counts as the
		// same entity.
		return isSameType(other) && getId().equals(other.getId());
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		// A null date from the source is ignored, leaving date and dirty as they were.
		Date newDate = ((AnniversarySource) other).getDate();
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
		// An entry with a null date is never up to date.
		return isSameEntity(other) && date != null && date.equals(((AnniversarySource) other).getDate());
	}


	@Override
	public String getId()
	{
		return "org.dmfs.sync.entities.contacts.SyncAnniversary";
	}


	@Override
	public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException
	{
		// Nothing is queued unless a flag is set; afterwards both flags are clear and true is
		// returned.
		if (dirty || deleted)
		{
			if (deleted)
			{
				rawContact.deleteData(rowId);
				deleted = false;
			}
			else
			{
				// Row id -1 marks an entry without a row yet and gets an insert; -2 is refused;
				// any other id updates that row.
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
				// Written in the same configured format the cursor constructor tries first.
				builder.withValue(Data.DATA1, formatDate(date));
				builder.withValue(Data.DATA2, CommonDataKinds.Event.TYPE_ANNIVERSARY);

				rawContact.submit(builder);

			}

			dirty = false;
			return true;
		}
		return false;

	}


	/**
	 * With "long" the result is the millisecond count as decimal text; any other value of
	 * ContactsManager.dateFormat is used as a SimpleDateFormat pattern in UTC.
	 */
	private static String formatDate(Date date)
	{
		String format = ContactsManager.dateFormat;

		if (format.equals("long"))
		{
			return Long.toString(date.getTime());
		}

		// The zone and pattern are set again because parsing may have left another datePatterns
		// entry on the shared formatter.
		defaultFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		defaultFormat.applyPattern(format);
		return defaultFormat.format(date);
	}


	@Override
	protected boolean isSameType(SyncEntity other)
	{
		return other instanceof AnniversarySource;
	}

}

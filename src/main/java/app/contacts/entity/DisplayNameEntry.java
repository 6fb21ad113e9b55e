/*
 * Holds a contact's display name, read from a structured-name row and written back through
 * RawContactEditor. When the stored display name is empty, it is rebuilt from the given-name and
 * family-name columns. copyFrom always replaces the name and marks the entry dirty. queueOperation
 * then updates or inserts the name or, after markDeleted, blanks it rather than removing the row.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import app.contacts.RawContactEditor;
import sync.SyncContext;
import contacts.DisplayNameSource;
import model.SyncEntity;

/**
 * A {@link SyncEntity} to represent the display name of a contact.
 */
public class DisplayNameEntry extends ContactEntry implements DisplayNameSource
{
	private String displayName;


	public DisplayNameEntry(Cursor cursor) throws IOException
	{
		if (StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));

			// this can be null for one reason or the other
			displayName = cursor.getString(cursor.getColumnIndex(Data.DATA1));

			if (TextUtils.isEmpty(displayName))
			{
				String givenName = cursor.getString(cursor.getColumnIndex(Data.DATA2));
				String familyName = cursor.getString(cursor.getColumnIndex(Data.DATA3));
				// Joined without a separator: given "A" and family "B" give "AB"; a missing part
				// counts as empty.
				displayName = (givenName == null ? "" : givenName) + (familyName == null ? "" : familyName);
			}
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}


	public DisplayNameEntry(SyncEntity other) throws Exception
	{
		super(other);
	}


	@Override
	public boolean isSameEntity(SyncEntity other) throws Exception
	{
		// The id is fixed, so any DisplayNameSource reporting it is the same entity.
		return isSameType(other) && getId().equals(other.getId());
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		// Copies a null name too, unlike the date entries.
		displayName = ((DisplayNameSource) other).getDisplayName();
		// mark this entry dirty
		dirty = true;
	}


	@Override
	public boolean isUpToDate(SyncEntity other) throws Exception
	{
		// TextUtils.equals treats two null names as equal.
		return isSameEntity(other) && TextUtils.equals(displayName, ((DisplayNameSource) other).getDisplayName());
	}


	@Override
	public String getId()
	{
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}


	@Override
	public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException
	{
		// There is no dirty check here, so every call queues an operation and returns true.
		if (deleted)
		{
			// clear the display name instead of deleting the row
			ContentProviderOperation.Builder builder = rawContact.dataBuilder(rowId, "StructuredName");
			// The structured-name row stays; only DATA1 is blanked.
			builder.withValue(Data.DATA1, "");
			rawContact.submit(builder);
			deleted = false;
		}
		else
		{
			// -1 builds an insert, -2 is refused, any other id updates that row.
			ContentProviderOperation.Builder builder;

			// either create an insert or an update
			if (rowId == -1)
			{
				builder = rawContact.dataBuilderFor("StructuredName");
			}
			else if (rowId == -2)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				builder = rawContact.dataBuilder(rowId, "StructuredName");
			}

			builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(Data.DATA1, displayName);

			rawContact.submit(builder);
		}

		dirty = false;
		return true;

	}


	@Override
	protected boolean isSameType(SyncEntity other)
	{
		return other instanceof DisplayNameSource;
	}


	@Override
	public String getDisplayName()
	{
		return displayName;
	}

}

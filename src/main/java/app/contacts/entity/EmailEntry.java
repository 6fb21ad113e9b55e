/*
 * Holds one email address of a contact with its type and, for custom types, a label. These are
 * read from an email data row and written back as a provider operation. The address is part of
 * getId, so isSameEntity pairs entries by address and isUpToDate compares only type and label.
 * copyFrom and markDeleted set the flags that queueOperation turns into an insert, update or
 * delete.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import app.contacts.RawContactEditor;
import sync.SyncContext;
import contacts.EmailSource;
import model.SyncEntity;

/**
 * A {@link SyncEntity} to represent email addresses a contact as defined in the {@link ContactsContract} package.
 */
public class EmailEntry extends ContactEntry implements EmailSource
{

	private String address;
	private int type;
	private String label;


	public EmailEntry(Cursor cursor) throws IOException
	{
		if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));

			address = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.DATA));
			type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Email.TYPE));
			// The label is kept only for TYPE_CUSTOM; other types store null.
			label = type == CommonDataKinds.Email.TYPE_CUSTOM ? cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.LABEL)) : null;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}


	public EmailEntry(SyncEntity other) throws Exception
	{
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
		EmailSource email = (EmailSource) other;

		// Replaces all three fields, nulls included, and marks dirty even when nothing changed.
		address = email.getAddress();
		type = email.getType();
		label = email.getLabel();

		// mark this entry dirty
		dirty = true;
	}


	@Override
	public int getType()
	{
		return type;
	}


	@Override
	public String getLabel()
	{
		return label;
	}


	@Override
	public String getAddress()
	{
		return address;
	}


	@Override
	public boolean isUpToDate(SyncEntity other) throws Exception
	{
		// Address is not compared here because isSameEntity already requires equal ids, and the id
		// contains the address.
		return isSameEntity(other) && type == ((EmailSource) other).getType() && TextUtils.equals(label, ((EmailSource) other).getLabel());
	}


	@Override
	public String getId()
	{
		// For address a@b the id ends in ":a@b", so a changed address makes this a different
		// entity rather than an outdated one.
		return "org.dmfs.sync.entities.contacts.SyncEmail:" + address;
	}


	@Override
	public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException
	{
		// Returns false with nothing queued when neither flag is set.
		if (dirty || deleted)
		{
			if (deleted)
			{
				rawContact.deleteData(rowId);
				deleted = false;
			}
			else
			{
				// Row id -1 gets an insert, -2 an IOException, and any other id an update of that
				// row.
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

				builder.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				builder.withValue(CommonDataKinds.Email.DATA, address);
				builder.withValue(CommonDataKinds.Email.TYPE, type);
				// Written even when null, which clears the column for non-custom types.
				builder.withValue(CommonDataKinds.Email.LABEL, label);

				rawContact.submit(builder);
			}

			dirty = false;
			return true;
		}
		return false;
	}


	@Override
	protected boolean isSameType(SyncEntity other)
	{
		return EmailSource.class.isInstance(other);
	}
}

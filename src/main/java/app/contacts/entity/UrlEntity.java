/*
 * Holds one website data row of a raw contact and keeps it in step with a UrlSource from the other
 * side of the sync. It is built either from a provider cursor on a Website row or from another
 * SyncEntity through the superclass constructor. Entities match by an id made from the URL, so a
 * changed URL shows as a different entity, while isUpToDate then compares only type and label.
 * queueOperation turns the deleted or dirty state into one delete, insert or update on the
 * RawContactEditor.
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
import contacts.UrlSource;
import model.SyncEntity;

/**
 * A {@link SyncEntity} to represent web addresses of a contact as defined in the {@link ContactsContract} package.
 */
public class UrlEntity extends ContactEntry implements UrlSource
{

	private String url;
	private int type;
	private String label;


	public UrlEntity(Cursor cursor) throws IOException
	{
		// Rows of any other MIME type are rejected with an IOException.
		if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));

			url = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Website.URL));
			type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Website.TYPE));
			// The label column is read only for TYPE_CUSTOM, so an entry with a predefined type
			// always has a null label.
			label = type == CommonDataKinds.Website.TYPE_CUSTOM ? cursor.getString(cursor.getColumnIndex(CommonDataKinds.Website.LABEL)) : null;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}


	public UrlEntity(SyncEntity other) throws Exception
	{
		super(other);
	}


	@Override
	public boolean isSameEntity(SyncEntity other) throws Exception
	{
		// Equal ids mean equal URLs, since getId only prefixes the URL.
		return isSameType(other) && getId().equals(other.getId());
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		UrlSource website = (UrlSource) other;

		url = website.getUrl();
		type = website.getType();
		label = website.getLabel();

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
	public String getUrl()
	{
		return url;
	}


	@Override
	public boolean isUpToDate(SyncEntity other) throws Exception
	{
		// Only type and label are compared, since the URL is already part of the sync key.
		return isSameEntity(other) && type == ((UrlSource) other).getType() && TextUtils.equals(label, ((UrlSource) other).getLabel());
	}


	@Override
	public String getId()
	{
		// same key as the vCard URL entity
		return "org.dmfs.sync.entities.contacts.SyncUrl" + url;
	}


	@Override
	public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException
	{
		if (dirty || deleted)
		{
			// Deletion takes precedence over a pending change, and both flags are cleared, so the
			// entry reports one operation.
			if (deleted)
			{
				rawContact.deleteData(rowId);
				deleted = false;
			}
			else
			{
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

				builder.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				builder.withValue(CommonDataKinds.Website.URL, url);
				builder.withValue(CommonDataKinds.Website.TYPE, type);
				// The label is written even when null, so an update clears the label the row had
				// before.
				builder.withValue(CommonDataKinds.Website.LABEL, label);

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
		// Any UrlSource matches, and a null argument gives false.
		return UrlSource.class.isInstance(other);
	}
}

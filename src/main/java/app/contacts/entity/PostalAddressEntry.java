/*
 * Holds one structured postal address of a contact. The address is read from the DATA4 to DATA10
 * columns and the type and label of a postal data row, and written back as a provider operation.
 * Every stored address field goes into getId, so isSameEntity pairs only identical addresses and
 * isUpToDate checks only type and label. copyFrom fills the fields from a PostalSource and marks
 * the entry dirty, and markDeleted marks it for removal. queueOperation then inserts, updates or
 * deletes the row and clears the flags.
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
import contacts.PostalSource;
import model.SyncEntity;
import util.CertificateUtils;

/**
 * A {@link SyncEntity} to represent postal addresses (residence, home, etc) of a contact as defined in the {@link ContactsContract} package.
 */
public class PostalAddressEntry extends ContactEntry implements PostalSource
{
	private String formattedAddress;
	private String street;
	private String poBox;
	private String neighborhood;
	private String city;
	private String region;
	private String postalCode;
	private int type;
	private String label;


	public PostalAddressEntry(Cursor cursor) throws IOException
	{
		if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));

			street = cursor.getString(cursor.getColumnIndex(Data.DATA5));
			poBox = cursor.getString(cursor.getColumnIndex(Data.DATA6));
			formattedAddress = cursor.getString(cursor.getColumnIndex(Data.DATA4));
			neighborhood = cursor.getString(cursor.getColumnIndex(Data.DATA7));
			city = cursor.getString(cursor.getColumnIndex(Data.DATA8));
			region = cursor.getString(cursor.getColumnIndex(Data.DATA9));
			postalCode = cursor.getString(cursor.getColumnIndex(Data.DATA10));
			type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
			// Label is read only for TYPE_CUSTOM, otherwise null.
			label = type == CommonDataKinds.StructuredPostal.TYPE_CUSTOM ? cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.LABEL)) : null;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}


	public PostalAddressEntry(SyncEntity other) throws Exception
	{
		// The base constructor checks that the source is a PostalSource, sets rowId -1 and calls
		// copyFrom.
		super(other);
	}


	@Override
	public String getCountry()
	{
		return postalCode;
	}


	@Override
	public String getExtendedAddress()
	{
		return poBox;
	}


	@Override
	public boolean isSameEntity(SyncEntity other) throws Exception
	{
		return isSameType(other) && getId().equals(other.getId());
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		// Overwrites every field, nulls from the source included, and marks dirty unconditionally.
		PostalSource address = (PostalSource) other;

		street = address.getPoBox();
		poBox = address.getExtendedAddress();
		formattedAddress = address.getStreet();
		neighborhood = address.getLocality();
		city = address.getRegion();
		region = address.getPostalCode();
		postalCode = address.getCountry();
		type = address.getType();
		label = address.getLabel();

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
	public String getStreet()
	{
		return formattedAddress;
	}


	@Override
	public boolean isUpToDate(SyncEntity other) throws Exception
	{
		PostalSource otherPostal;
		// The cast inside the expression runs only after isSameEntity succeeded, so it is reached
		// only for a matching PostalSource.
		return isSameEntity(other) && type == (otherPostal = (PostalSource) other).getType() && TextUtils.equals(label, otherPostal.getLabel());
	}


	@Override
	public String getId()
	{
		// Built from a fixed prefix and all seven address fields, so changing any of them yields a
		// different entity instead of an outdated one.
		return CertificateUtils.join(":", "org.dmfs.sync.entities.contacts.SyncPostal", street, poBox, formattedAddress, neighborhood, city, region, postalCode);
	}


	@Override
	public String getLocality()
	{
		return neighborhood;
	}


	@Override
	public String getPoBox()
	{
		return street;
	}


	@Override
	public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException
	{
		// Nothing is queued and false is returned when neither flag is set.
		if (dirty || deleted)
		{
			if (deleted)
			{
				rawContact.deleteData(rowId);
				deleted = false;
			}
			else
			{
				// -1 inserts, -2 throws, and other row ids update.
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

				builder.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				// Each field goes back to the DATA column the cursor constructor read it from.
				builder.withValue(Data.DATA5, street);
				builder.withValue(Data.DATA6, poBox);
				builder.withValue(Data.DATA4, formattedAddress);
				builder.withValue(Data.DATA7, neighborhood);
				builder.withValue(Data.DATA8, city);
				builder.withValue(Data.DATA9, region);
				builder.withValue(Data.DATA10, postalCode);
				builder.withValue(CommonDataKinds.StructuredPostal.TYPE, type);
				// Written even when null, so a non-custom type also clears the label.
				builder.withValue(CommonDataKinds.StructuredPostal.LABEL, label);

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
		return PostalSource.class.isInstance(other);
	}


	@Override
	public String getRegion()
	{
		return city;
	}


	@Override
	public String getPostalCode()
	{
		return region;
	}

}

package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;

import java.io.IOException;

import app.sync.AccountSyncState;
import xml.CodecRegistry;

/**
 * Deprecated wrapper around an {@link AccountSyncState}.
 *
 */
@Deprecated
public class AddressBookEditor
{

	/**
	 * Starts empty and is replaced by every getString call, after which it is null if no values
	 * are stored until putString creates it. putString and getValues work on this object.
	 */
	private ContentValues values = new ContentValues();
	private boolean loaded = false;
	private final AccountSyncState delegate;

	public AddressBookEditor(ContentResolver contentResolver, Account addressbookAccount)
	{
		this.delegate = new AccountSyncState(contentResolver, addressbookAccount);
	}

	public <V> V getValue(CodecRegistry<V> codec)
	{
		return delegate.get(codec);
	}

	public String getString(String key)
	{
		values = delegate.get(AddressBookSchema.VALUES);
		loaded = true;
		return values == null ? null : values.getAsString(key);
	}

	public ContentValues getValues()
	{
		return values;
	}

	/**
	 * Changes reach storage only on save. discard drops them instead.
	 */
	public void save() throws IOException
	{
		delegate.commit();
	}

	public <V> V putValue(CodecRegistry<V> codec, V value)
	{
		return delegate.put(codec, value);
	}

	public void putString(String key, String value)
	{
		if (!loaded)
		{
			getString(key);
		}
		if (values == null)
		{
			values = new ContentValues();
		}
		putValue(AddressBookSchema.VALUES, values);
		values.put(key, value);
	}

	public void discard()
	{
		delegate.discard();
	}

}

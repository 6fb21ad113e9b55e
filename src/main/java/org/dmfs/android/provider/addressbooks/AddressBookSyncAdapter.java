package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

/**
 * Forwards a contacts sync of an address book's system account to the address book provider, using
 * that book's local account.
 */
public class AddressBookSyncAdapter extends AbstractThreadedSyncAdapter
{
	private static final String[] PROJECTION = new String[] { "account_name", "account_type", "_account_name",
		"_account_type" };


	public AddressBookSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
	}


	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
	{
		// find out our addressbook authority
		String addressbookAuthority = AddressbookProvider.getAuthority(getContext());

		if (addressbookAuthority == null)
		{
			// no addressbook authority found
			return;
		}

		// find the system account for the requested account
		Account mainAccount = null;
		ContentResolver resolver = getContext().getContentResolver();
		try
		{
			Cursor c = resolver.query(AddressBookUris.AddressBooksUri.addressbooksUri(addressbookAuthority), PROJECTION, null, null, null);

			if (c == null)
			{
				return;
			}

			try
			{
				while (c.moveToNext())
				{
					// Columns 2 and 3 are the system account name and type, as listed in
					// PROJECTION. Books without a system account are skipped.
					if (c.isNull(2) || c.isNull(3))
					{
						continue;
					}
					Account localAccount = new Account(c.getString(2), c.getString(3));
					if (account.equals(localAccount))
					{
						// Columns 0 and 1 hold the local account, which is the one synced on the
						// provider authority.
						mainAccount = new Account(c.getString(0), c.getString(1));
						break;
					}
				}
			}
			finally
			{
				c.close();
			}
		}
		catch (Exception e)
		{
			// nothing to do, the addressbooks table wasn't accessible
		}

		if (mainAccount == null)
		{
			// no account found
			return;
		}

		// trigger sync on provider
		// but only if it's not pending or active
		if (!ContentResolver.isSyncPending(mainAccount, addressbookAuthority) && !ContentResolver.isSyncActive(mainAccount, addressbookAuthority))
		{
			// A new request is made only when none is pending or running, so repeated contact
			// syncs don't pile up. The extras are passed through unchanged.
			ContentResolver.requestSync(mainAccount, addressbookAuthority, extras);
		}
	}
}

package app.provider;

import android.content.ContentProviderClient;
import android.provider.ContactsContract;

import contacts.RawContactsSource;
import provider.query.DelegatingQuery;

/**
 * The raw contacts table, read through the given client.
 */
public final class ProviderClientSource extends DelegatingQuery<ContactsContract.RawContacts>
{
	public ProviderClientSource(ContentProviderClient client)
	{
		super(new RawContactsSource().createSource(client));
	}
}

/*
 * Queries a content provider's addressbooks by giving e6.b_2 the ContentProviderClient together
 * with the addressbooks URI built from the given authority.
 */
package addressbook;

import android.content.ContentProviderClient;

import org.dmfs.android.provider.addressbooks.AddressBookUris.AddressBooksUri;

/**
 * The addressbooks of the provider with the given authority.
 */
public final class ProviderAddressbookQuery extends e6.c_2<AddressBooksUri> {

    public ProviderAddressbookQuery(ContentProviderClient contentProviderClient, String authority) {
        super(new e6.b_2<>(contentProviderClient, AddressBooksUri.addressbooksUri(authority)));
    }
}

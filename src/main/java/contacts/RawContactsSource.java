/*
 * Query factory for the raw contacts table that fixes the content URI and leaves all behaviour to
 * UriQueryFactory.
 */
package contacts;

import android.provider.ContactsContract;

import factory.DelegatingQueryFactory;
import factory.UriQueryFactory;

public final class RawContactsSource extends DelegatingQueryFactory<ContactsContract.RawContacts> {
    public RawContactsSource() {
        super(new UriQueryFactory<>(ContactsContract.RawContacts.CONTENT_URI));
    }
}

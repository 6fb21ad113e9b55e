/*
 * Supplies addressbook rows by wrapping a row source in x5.a_2 with a column set that joins the
 * caller's columns to the account name and type columns. The Context constructor builds that row
 * source from the provider's authority and hands it to the second constructor.
 */
package addressbook;

import android.content.Context;

import app.query.f_2;
import app.query.q_2;

import org.dmfs.android.provider.addressbooks.AddressBookUris.AddressBooksUri;

/**
 * The addressbook rows, read with the given columns together with the account name and type columns.
 */
public final class AddressbookDataProvider extends x5.b_2<AddressBooksUri> {

    public AddressbookDataProvider(Context context, f_2<AddressBooksUri> uriColumnList) {
        // The authority is looked up twice: once to acquire the ContentProviderClient and once to
        // build the query's URI.
        this(new ProviderAddressbookQuery(context.getContentResolver()
                        .acquireContentProviderClient(new AddressbookAuthorityProvider(context).value()),
                new AddressbookAuthorityProvider(context).value()), uriColumnList);
    }

    public AddressbookDataProvider(q_2<AddressBooksUri> dataProvider, f_2<AddressBooksUri> uriColumnList) {
        super(new x5.a_2<>(dataProvider, new s5.b_2<>(uriColumnList, new s5.c_2(
                "_account_name", "_account_type"))));
    }
}

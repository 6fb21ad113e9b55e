/*
 * Adds placeholder raw contacts for contact source ids that the account's sync state lists but the
 * contacts provider lacks, and only on devices whose manufacturer matches the one checked in run.
 * run acquires a provider client, diffs the sync state's known sources against the source ids
 * queried through that client, and turns each id that survives the filtering into one batched
 * operation. The batcher is flushed before the client is released, and any exception ends the run
 * with a log entry instead of propagating.
 */
package app.contacts;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import app.query.BatchApplier;
import app.sync.AccountSyncState;
import app.sync.SyncStateBase;
import app.provider.ProviderClientSource;
import diffing.SortedDiff;
import logging.Logger;
import mapping.MappedIterable;
import optional.OptionalValue;
import optionals.Absent;
import optionals.Present;
import zallaro.SingleQuery;
import pairing.SideMapping;
import procedures.Procedure;
import provider.batch.ContentProviderBatcher;
import factory.AccountQueryFactory;
import sieving.PresentElements;
import contacts.RawContactsSource;
import typedvalues.IntColumnValue;
import values.ColumnValue;
import values.ColumnValues;

/**
 * Restores missing contact sources on Samsung devices.
 */
public final class ContactSourceRestorer implements Procedure<Context>
{
	/**
	 * Account whose raw contacts are queried and whose sync state supplies the known sources.
	 */
	private final Account account;


	public ContactSourceRestorer(Account account)
	{
		this.account = account;
	}


	/**
	 * Builds one operation on this account's raw contacts that sets SOURCE_ID to the id's string
	 * form, fills SYNC1 and SYNC2 with placeholder text and sets DELETED to 1, so the row exists
	 * but is marked deleted.
	 */
	private SingleQuery restoreOperation(Object id)
	{
		return new SingleQuery<>(new AccountQueryFactory<>(this.account, new RawContactsSource()),
			new ColumnValues<>(new ColumnValue(RawContacts.SOURCE_ID, id.toString()), new ColumnValue(RawContacts.SYNC1, "dummy"),
				new ColumnValue(RawContacts.SYNC2, "dummy"), new IntColumnValue(RawContacts.DELETED, 1)));
	}


	/**
	 * Handler for ids found on both sides of the diff; it yields Absent, so PresentElements drops
	 * them and no operation is made.
	 */
	private static OptionalValue ignorePair(String left, String right)
	{
		return new Absent<>();
	}


	/**
	 * Handler for ids seen only through the third SideMapping function; it also yields Absent, so
	 * these ids are dropped too.
	 */
	private static OptionalValue ignoreSingle(String id)
	{
		return new Absent<>();
	}


	/**
	 * Orders ids by String.compareTo, so ordering is case-sensitive and by UTF-16 code units; for
	 * example "B" sorts before "a".
	 */
	private static Integer compareIds(String left, String right)
	{
		return left.compareTo(right);
	}


	@Override
	public void run(Context context)
	{
		try
		{
			// The manufacturer check ignores case, so any capitalisation of the name passes.
			if (!"Samsung".equalsIgnoreCase(Build.MANUFACTURER))
			{
				// This fix is Samsung specific
				return;
			}

			long mills = System.currentTimeMillis();

			ContentResolver resolver = context.getContentResolver();
			// The client is released in the inner finally whether or not the batch work succeeds.
			ContentProviderClient client = resolver.acquireContentProviderClient(ContactsContract.Contacts.CONTENT_URI);
			try
			{
			BatchApplier applier = new ContentProviderBatcher(client, 256 * 1024);

			// Options are set on the sync state before sourcesFor is read from it.
			SyncStateBase syncState = new AccountSyncState(resolver, this.account);
			syncState.setOptions(ContactSourcesProcedure.DEFAULT_OPTIONS);

			// diff the known sources against the contacts and insert a deleted placeholder raw contact for each source id the diff yields
			applier.applyBatch(new MappedIterable<>(id -> restoreOperation(id),
				new PresentElements<>(new MappedIterable(new SideMapping<String, String, OptionalValue>((left, right) -> ignorePair(left, right), Present::new, right -> ignoreSingle(right)),
					new SortedDiff<>(syncState.sourcesFor(ContactSourcesProcedure.KNOWN_SOURCES), new SourceIdQuery(new ProviderClientSource(client), this.account),
						(left, right) -> compareIds(left, right))))));

			// Sends any operations still held by the batcher; without this the last partial batch
			// would not reach the provider.
			applier.flush();
			Logger.i("ContactsStoreProcedure", "Restored missing sources in " + (System.currentTimeMillis() - mills) + " millis");
			}
			finally
			{
				client.release();
			}
		}
		catch (Exception e)
		{
			// Every failure, including one from the provider query or the batch, is logged here
			// and the procedure returns normally.
			Logger.e("ContactsStoreProcedure", "Not restoring contact sources", e);
		}
	}
}

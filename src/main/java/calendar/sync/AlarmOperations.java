package calendar.sync;

import android.content.ContentProviderOperation;
import android.net.Uri;

import app.contacts.BatchOperations;
import provider.CalendarContract2;

import java.io.IOException;

public class AlarmOperations
{
	private ContentProviderOperation.Builder builder;
	private final BatchOperations batch;
	private int resultIndex = -1;
	private int referenceIndex = -1;
	private final long eventId;
	private long alarmId;
	private final Uri uri;


	/**
	 * The account parameters and caller_is_syncadapter=true mark the requests as coming from the
	 * sync adapter for that account.
	 */
	protected AlarmOperations(String accountName, String accountType, long eventId, long alarmId, BatchOperations batch)
	{
		this.batch = batch;
		this.uri = CalendarContract2.Reminders.CONTENT_URI.buildUpon().appendQueryParameter("account_name", accountName)
				.appendQueryParameter("account_type", accountType).appendQueryParameter("caller_is_syncadapter", "true").build();

		this.eventId = eventId;

		this.alarmId = alarmId;
	}


	/**
	 * Without an alarm id, a delete has to rely on an earlier result in the batch.
	 */
	protected AlarmOperations(String accountName, String accountType, long eventId, BatchOperations batch)
	{
		this(accountName, accountType, eventId, -1, batch);
	}


	/**
	 * Call only after insertAlarm or deleteAlarm; with no builder this throws, and each call adds
	 * another entry. resultIndex keeps this entry's position so a later deleteAlarm can refer back
	 * to it.
	 */
	public void applyBatch()
	{
		this.batch.add(this.builder.build());
		this.resultIndex = batch.size() - 1;
	}


	/**
	 * Inserts a new alarm into the alarm table.
	 * Don't forget to {@link #applyBatch} after calling this method!
	 * 
	 * @return The {@link ContentProviderOperation.Builder} for this insert operation.
	 * @throws IOException
	 */
	public ContentProviderOperation.Builder insertAlarm(int minutes, int method) throws IOException
	{
		// An insert is refused while an alarm id is set; deleteAlarm clears it.
		if (this.alarmId != -1)
		{
			throw new IOException("reference already set");
		}
		else
		{
			this.builder = ContentProviderOperation.newInsert(this.uri).withYieldAllowed(true);

			// referenceIndex, once set by setReferenceId, points at the batch entry whose result
			// supplies the event id.
			if (this.referenceIndex == -1)
			{
				// no reference set, use the event id
				this.builder.withValue("event_id", this.eventId);
			}
			else
			{
				// refer to the event by its back reference
				this.builder.withValueBackReference("event_id", this.referenceIndex);
			}

			this.builder.withValue("minutes", minutes);
			this.builder.withValue("method", method);

			return this.builder;
		}
	}


	/**
	 * Deletes an alarm from the alarms table.
	 * Don't forget to {@link #applyBatch} after calling this method!
	 * 
	 * @return The {@link ContentProviderOperation.Builder} for this delete operation.
	 * @throws IOException
	 */
	public ContentProviderOperation.Builder deleteAlarm() throws IOException
	{
		builder = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);

		if (alarmId != -1)
		{
			builder.withSelection("_id=?", new String[]
			{ String.valueOf(alarmId) });
		}
		else if (resultIndex != -1)
		{
			// The "-1" is a placeholder: the back reference replaces argument 0 with the result of
			// the entry at resultIndex, such as an alarm inserted earlier in the same batch.
			builder.withSelection("_id=?", new String[]
			{ "-1" });
			builder.withSelectionBackReference(0, this.resultIndex);
		}
		else
		{
			throw new IOException("No alarm to remove set!");
		}

		// reset alarm id
		alarmId = -1;
		return builder;
	}


	protected void setAlarmId(long alarmId)
	{
		this.alarmId = alarmId;
	}


	protected void setReferenceId(int referenceId)
	{
		this.referenceIndex = referenceId;
	}

}

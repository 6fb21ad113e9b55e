package calendar.sync;

import android.content.ContentProviderOperation;
import android.net.Uri;

import app.contacts.BatchOperations;
import provider.CalendarContract2;

import java.io.IOException;

public class AttendeeOperations
{
	private ContentProviderOperation.Builder builder;
	private final BatchOperations batch;
	private int resultIndex = -1;
	private int referenceIndex = -1;
	private final long eventId;
	private long attendeeId;
	private final Uri uri;


	protected AttendeeOperations(String accountName, String accountType, long eventId, long attendeeId, BatchOperations batch)
	{
		this.batch = batch;
		// The account parameters and caller_is_syncadapter=true mark requests as made by the sync
		// adapter for that account.
		this.uri = CalendarContract2.Attendees.CONTENT_URI.buildUpon().appendQueryParameter("account_name", accountName)
				.appendQueryParameter("account_type", accountType).appendQueryParameter("caller_is_syncadapter", "true").build();

		this.eventId = eventId;

		this.attendeeId = attendeeId;
	}


	protected AttendeeOperations(String accountName, String accountType, long eventId, BatchOperations batch)
	{
		this(accountName, accountType, eventId, -1, batch);
	}


	/**
	 * Call once after newInsert or deleteAttendee; with no builder this throws, and each call adds
	 * another entry. resultIndex keeps the position for a later back reference.
	 */
	public void applyBatch()
	{
		this.batch.add(this.builder.build());
		this.resultIndex = batch.size() - 1;
	}


	/**
	 * Inserts a new attendee into the attendees table.
	 * Don't forget to {@link #applyBatch} after calling this method!
	 * 
	 * @return The {@link ContentProviderOperation.Builder} for this insert operation.
	 * @throws IOException
	 */
	public ContentProviderOperation.Builder newInsert() throws IOException
	{
		// An insert is refused while an attendee id is set; deleteAttendee clears it.
		if (this.attendeeId != -1)
		{
			throw new IOException("reference already set");
		}
		else
		{
			this.builder = ContentProviderOperation.newInsert(this.uri).withYieldAllowed(true);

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

			// Only event_id is set here, so the caller adds the attendee columns before
			// applyBatch.
			return this.builder;
		}
	}


	/**
	 * Deletes an attendee from the attendees table.
	 * Don't forget to {@link #applyBatch} after calling this method!
	 * 
	 * @return The {@link ContentProviderOperation.Builder} for this delete operation.
	 * @throws IOException
	 */
	public ContentProviderOperation.Builder deleteAttendee() throws IOException
	{
		builder = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);

		if (attendeeId != -1)
		{
			builder.withSelection("_id=?", new String[]
			{ String.valueOf(attendeeId) });
		}
		else if (resultIndex != -1)
		{
			// The "-1" is replaced through the back reference by the result of the entry at
			// resultIndex, such as an attendee inserted earlier in this batch.
			builder.withSelection("_id=?", new String[]
			{ "-1" });
			builder.withSelectionBackReference(0, this.resultIndex);
		}
		else
		{
			throw new IOException("No attendee to remove set!");
		}

		// reset attendee id
		attendeeId = -1;
		return builder;
	}


	protected void setAttendeeId(long attendeeId)
	{
		this.attendeeId = attendeeId;
	}


	protected void setReferenceId(int referenceId)
	{
		this.referenceIndex = referenceId;
	}
}

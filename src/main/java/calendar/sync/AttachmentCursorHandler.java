package calendar.sync;

import android.database.Cursor;

/**
 * Attachment query result handler for {@link CalendarStore#queryAttachments(long, AttachmentCursorHandler)}.
 */
public interface AttachmentCursorHandler
{
	/**
	 * Handle an attachment query result.
	 */
	void handleCursor(Cursor cursor);
}

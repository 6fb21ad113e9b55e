/*
 * Callback for event rows; EventsSource builds one entity for each added row.
 */
package calendar.sync;

import android.database.Cursor;

public interface CursorListener
{
	void onCursorReset(Cursor cursor);


	void addFromCursor(Cursor cursor);
}

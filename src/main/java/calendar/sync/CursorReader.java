/*
 * Callback to which CalendarStore.readEventData passes a cursor with an event's data.
 */
package calendar.sync;

import android.database.Cursor;

public interface CursorReader
{
	void readCursor(Cursor cursor);
}

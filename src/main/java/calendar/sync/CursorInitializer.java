/*
 * Callback to which CalendarStore.readExtendedProperties hands an event's extended-property
 * cursor.
 */
package calendar.sync;

import android.database.Cursor;

public interface CursorInitializer
{
	void initFromCursor(Cursor cursor);
}

package app.contacts;

import android.database.Cursor;

/**
 * Provides methods to load entities from a cursor.
 *
 */
public interface CursorLoadable {

	/**
	 * Load the record
	 */
	void loadFromCursor(Cursor cursor);

	/**
	 * Load a member
	 */
	void loadMemberFromCursor(Cursor cursor);
}

package sync;

import android.database.Cursor;

/**
 * An interface that handles rows from a cursor.
 */
public interface CursorRowHandler {
	/**
	 * Reads the data of the current row of the cursor.
	 */
	public void readRow(Cursor cursor);

	/**
	 * Adds an item read from the current row of the cursor.
	 */
	public void addRow(Cursor cursor);
}

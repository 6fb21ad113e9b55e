/*
 * A contact field entity that holds one note text.
 */
package contacts;

import model.SyncEntity;

/**
 * A note.
 */
public interface NoteEntry extends SyncEntity
{
	String getNote();
}

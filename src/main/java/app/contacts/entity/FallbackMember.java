/*
 * Keeps a contact group's title as a sync entity: it is read from the Groups.TITLE column or
 * copied from another DisplayNameSource, and writeTo hands it to GroupEditor.updateTitle only
 * while the changed flag is set, then clears that flag.
 */
package app.contacts.entity;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.IOException;

import contacts.DisplayNameSource;
import model.SyncEntity;

import app.contacts.GroupEditor;

/**
 * The title of a contact group, synced with the FN of the group card.
 */
public class FallbackMember implements DisplayNameSource
{
	private String title;
	private int state;
	private boolean changed = false;


	public FallbackMember(Cursor cursor)
	{
		title = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Groups.TITLE));
		state = 1;
	}


	public FallbackMember(SyncEntity entity)
	{
		// copyFrom sets changed, so a title built from another entity is written on the first
		// writeTo; cursor-built ones are not.
		copyFrom(entity);
		state = 6;
	}


	/**
	 * Writes the title again on the next write.
	 */
	public void markChanged()
	{
		changed = true;
	}


	/**
	 * Queues the title update if it has changed.
	 */
	public void writeTo(GroupEditor editor) throws IOException
	{
		if (changed)
		{
			editor.updateTitle(title);
			changed = false;
		}
	}


	@Override
	public String getDisplayName()
	{
		return title;
	}


	@Override
	public String getId()
	{
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}


	@Override
	public String getEtag()
	{
		return null;
	}


	@Override
	public String getProperty(String name)
	{
		return null;
	}


	@Override
	public int getState()
	{
		return state;
	}


	@Override
	public boolean hasFlags(int flags)
	{
		// True only for 0: hasFlags(0) gives 0 == 0, while hasFlags(2) gives 2 & 0 = 0, which is
		// not 2.
		return (flags & 0) == flags;
	}


	@Override
	public boolean isSameEntity(SyncEntity other)
	{
		// Any DisplayNameSource matches, whatever its id.
		return other instanceof DisplayNameSource;
	}


	@Override
	public boolean isUpToDate(SyncEntity other)
	{
		return isSameEntity(other) && TextUtils.equals(title, ((DisplayNameSource) other).getDisplayName());
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		title = ((DisplayNameSource) other).getDisplayName();
		changed = true;
	}


	@Override
	public boolean isReleasable()
	{
		return false;
	}
}

/*
 * Represents a text value with a sync id, exposed through the TextItem getColor accessor. Two
 * instances match by id and are up to date when their values agree under TextUtils.equals, so two
 * null values count as equal. Copying from another TextItem marks the instance dirty and therefore
 * non-releasable. state is 5 by default and 6 for copies.
 */
package calendar.sync;

import android.text.TextUtils;

import model.SyncEntity;
import model.sync.TextItem;

public class TextProperty implements TextItem
{
	int state = 5;

	public String value;
	public String syncId;
	public boolean dirty = false;


	/**
	 * The first argument becomes the id used for matching.
	 */
	public TextProperty(String alarmId, String value)
	{
		this.syncId = alarmId;
		this.value = value;
	}


	public TextProperty(SyncEntity otherEntity) throws Exception
	{
		copyFrom(otherEntity);
		state = 6;
	}


	@Override
	public boolean hasFlags(int mask)
	{
		return false;
	}


	@Override
	public boolean isSameEntity(SyncEntity other) throws Exception
	{
		// syncId must be non-null here, or equals throws a NullPointerException.
		return isCompatible(other) //
			&& syncId.equals(other.getId());
	}


	@Override
	public void copyFrom(SyncEntity other) throws Exception
	{
		// Non-TextItem entities are ignored, so the copy constructor then leaves a null syncId and
		// value, with dirty false.
		if (isCompatible(other))
		{
			this.value = ((TextItem) other).getColor();
			this.syncId = other.getId();
			dirty = true;
		}
	}


	@Override
	public String getEtag()
	{
		return null;
	}


	@Override
	public boolean isReleasable()
	{
		return !dirty;
	}


	@Override
	public int getState()
	{
		return state;
	}


	@Override
	public boolean isUpToDate(SyncEntity other) throws Exception
	{
		return isSameEntity(other) && TextUtils.equals(value, ((TextItem) other).getColor());
	}


	@Override
	public String getId()
	{
		return syncId;
	}


	@Override
	public String getProperty(String syncTargetId)
	{
		return null;
	}


	@Override
	public String getColor()
	{
		return value;
	}


	/**
	 * Tells if the given entity is of compatible type.
	 *
	 * @param otherEntity
	 *            The entity to compare.
	 * @return <code>true</code> if the given item is of type {@link TextItem}, <code>false</code> otherwise.
	 */
	public boolean isCompatible(SyncEntity otherEntity)
	{
		return otherEntity instanceof TextItem;
	}

}

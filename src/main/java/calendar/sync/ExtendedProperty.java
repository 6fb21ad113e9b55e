package calendar.sync;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.CalendarContract.ExtendedProperties;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import cg.b_2;
import cg.c_2;
import model.SyncEntity;
import logging.Logger;

/**
 * Base for entities stored as one row of the extended properties table. NAME holds getTypeName()
 * and VALUE holds the values map as JSON; the "_s" entry is the source that identifies the entity.
 */
public abstract class ExtendedProperty implements SyncEntity
{
	/**
	 * -1 means no row yet, -2 means an insert is queued and the id is unknown, and 0 or more is an
	 * existing row id.
	 */
	protected long rowId = -1L;

	protected boolean pendingDelete = false;

	protected boolean pendingUpdate = false;

	private int state = 5;

	protected Map<String, String> values;

	protected ExtendedProperty()
	{
		values = new HashMap<String, String>(8);
		state = 5;
	}


	/**
	 * Create an ExtendedProperty from a cursor.
	 *
	 * @param cursor The cursor, it must be positioned on the row.
	 */
	protected ExtendedProperty(Cursor cursor)
	{
		rowId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		// A row whose name differs from this subclass type is rejected, so fromCursor must
		// dispatch on the same names.
		if (!TextUtils.equals(cursor.getString(cursor.getColumnIndex(ExtendedProperties.NAME)), getTypeName()))
		{
			throw new IllegalArgumentException("invalid property type " + cursor.getString(cursor.getColumnIndex(ExtendedProperties.NAME)) + " for " + getClass().getCanonicalName());
		}
		try
		{
			values = JsonMaps.toMap(new c_2(cursor.getString(cursor.getColumnIndex(ExtendedProperties.VALUE))));
			// "_s" and "_m" both present gives 3, only "_s" gives 1, no "_s" gives 2.
			state = values.containsKey("_s") ? // has _s
				values.containsKey("_m") ? // has _m
					3 :
					1 :
				2;
			// "_m" only affects the state. It is dropped so it is neither compared in
			// isMatchingLocal nor written back.
			values.remove("_m");
		}
		catch (b_2 e)
		{
			throw new IllegalArgumentException("invalid extended property " + cursor.getString(cursor.getColumnIndex(ExtendedProperties.NAME)), e);
		}
	}


	/**
	 * Creates an extended property from an existing SyncEntity of the same type.
	 *
	 * @param otherEntity The entity to copy.
	 */
	public ExtendedProperty(SyncEntity otherEntity)
	{
		if (!isSameType(otherEntity))
		{
			throw new IllegalArgumentException("invalid entity type " + otherEntity);
		}

		copyFrom(otherEntity);
		state = 6;
	}


	/**
	 * Factory method to create extended properties from a cursor. This method detects the type of the property and creates the proper instance.
	 *
	 * @param cursor The cursor, it must be positioned on the row.
	 * @return The created extended property or <code>null</code> if the type is unknown.
	 */
	public static ExtendedProperty fromCursor(Cursor cursor)
	{
		String typeName = cursor.getString(cursor.getColumnIndex(ExtendedProperties.NAME));
		if (ManagedAttachment.MANAGED_ATTACHMENT.equals(typeName))
		{
			return new ManagedAttachment(cursor);
		}
		else if (InlineAttachment.INLINE_ATTACHMENT.equals(typeName))
		{
			return new InlineAttachment(cursor);
		}
		else if (LinkedAttachment.LINKED_ATTACHMENT.equals(typeName))
		{
			return new LinkedAttachment(cursor);
		}
		// Unknown property types give null, and callers must skip them.
		return null;
	}


	/**
	 * Mark the item for removal. The actual removal from the database will happen on the next {@link #syncToBatch(EventBatchBuilder)} call.
	 */
	public void markForRemoval()
	{
		this.pendingDelete = true;
	}


	@Override
	public boolean hasFlags(int mask)
	{
		return false;
	}


	@Override
	public boolean isSameEntity(SyncEntity other) throws Exception
	{
		return isSameType(other) //
			&& TextUtils.equals(getId(), other.getId());
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		if (isSameType(other))
		{
			values = new HashMap<String, String>(((ExtendedProperty) other).values);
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
		return false;
	}


	@Override
	public int getState()
	{
		return state;
	}


	@Override
	public boolean isUpToDate(SyncEntity other) throws Exception
	{
		return isSameEntity(other) && values.equals(((ExtendedProperty) other).values);
	}


	@Override
	public String getId()
	{
		return values.get("_s");
	}


	@Override
	public String getProperty(String source)
	{
		return null;
	}


	/**
	 * Return the type name of this extended property. The type will also be used as the <code>name</code> column of the <code>extendedproperties</code>
	 * table. This information is used to identify the type of the property in the database.
	 *
	 * @return The type name of the property.
	 */
	public abstract String getTypeName();


	/**
	 * Tells if the other entity is of the same type.
	 *
	 * @param other The entity we want to compare this one with.
	 * @return <code>true</code> if the other entity is of the same type, <code>false</code> otherwise.
	 */
	public boolean isSameType(SyncEntity other)
	{
		return other instanceof ExtendedProperty //
			&& TextUtils.equals(getTypeName(), ((ExtendedProperty) other).getTypeName());
	}


	/**
	 * Synchronize changes to the given batch.
	 *
	 * @param batch The {@link EventBatchBuilder} to sync changes to.
	 */
	public void syncToBatch(EventBatchBuilder batch)
	{
		// A pending delete is checked first and only applies to a stored row.
		if (pendingDelete && rowId >= 0)
		{
			Logger.log("ExtendedAttribute", "removing ext attr " + getTypeName());
			batch.deleteExtendedProperty(rowId);
			pendingDelete = false;
		}
		else if (rowId == -1 && !pendingDelete)
		{
			Logger.log("ExtendedAttribute", "storing ext attr " + getTypeName());
			batch.insertExtendedProperty(getTypeName(), new c_2(values).toString());
			// Marks the property as queued so later calls neither insert it again nor update it by
			// an unknown id.
			rowId = -2; // inserted, the real row id is not known yet
			return;
		}
		else if (!pendingUpdate || rowId < 0)
		{
			return;
		}
		else
		{
			Logger.log("ExtendedAttribute", "updating ext attr " + getTypeName());
			values.remove("_m");
			batch.updateExtendedProperty(rowId, getTypeName(), new c_2(values).toString());
		}
		pendingUpdate = false;

	}
}

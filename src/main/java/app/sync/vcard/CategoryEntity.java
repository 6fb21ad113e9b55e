/*
 * Represents one contact category as a sync entity whose id is the upper-cased category name. It
 * is read from a CATEGORIES property or copied from another category source.
 */
package app.sync.vcard;

import java.io.IOException;

import property.CalendarProperty;
import errors.VCardException;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import contacts.CategorySource;

public class CategoryEntity extends SyncEntity implements CategorySource
{
	private String category;
	private TextListEntity categoryEntity = null;

	public CategoryEntity(CalendarProperty entry) throws IOException
	{
		if ("CATEGORIES".equals(entry.getName()))
		{
			TextListEntity sEntry = (TextListEntity) entry;
			// Only the first comma-separated value is kept. For "Work,Family" the category is
			// "Work", and a later dirty write replaces the property with one holding just that
			// value.
			category = sEntry.getValues(",")[0];
			categoryEntity = sEntry;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}

	public CategoryEntity(model.SyncEntity entry) throws Exception
	{
		super(entry);
	}

	@Override
	protected boolean isSupported(model.SyncEntity entity)
	{
		return entity instanceof CategorySource;
	}

	@Override
	public void copyFrom(model.SyncEntity match)
	{
		category = ((CategorySource) match).getCategory();
		dirty = true;
	}

	@Override
	public boolean isSameEntity(model.SyncEntity match) throws Exception
	{
		return isSupported(match) && getId().equals(match.getId());
	}

	@Override
	public boolean isUpToDate(model.SyncEntity match) throws Exception
	{
		// The id already encodes the name, so a matching id means the category is current.
		return isSameEntity(match);
	}

	@Override
	public String getId()
	{
		// Upper-casing makes "work" and "Work" the same entity. A null category throws here.
		return "org.dmfs.sync.entities.contacts.SyncGroup:" + category.toUpperCase();
	}

	@Override
	public String getCategory()
	{
		return category;
	}

	@Override
	public boolean writeTo(VCard out) throws VCardException
	{
		if (!dirty && !deleted)
		{
			return false;
		}
		if (deleted)
		{
			out.removeProperty(categoryEntity);
			deleted = false;
			dirty = false;
			categoryEntity = null;
			return true;

		}
		if (dirty)
		{
			if (categoryEntity != null)
			{
				out.removeProperty(categoryEntity);
			}
			// A null category leaves the card without a CATEGORIES property from this entity.
			if (category != null)
			{
				categoryEntity = (TextListEntity) VCard.createEntity("", "CATEGORIES", category);
				out.addProperty(categoryEntity);
			}
		}
		dirty = false;
		return true;
	}

}

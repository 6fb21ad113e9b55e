package app.sync.vcard;

import java.io.IOException;

import md.CalendarProperty;
import nd.VCardException;
import nf.Syncable;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import pf.CategorySource;

public class CategoryEntity extends SyncEntity implements CategorySource
{
	private String category;
	private TextListEntity categoryEntity = null;

	public CategoryEntity(CalendarProperty entry) throws IOException
	{
		if ("CATEGORIES".equals(entry.getName()))
		{
			TextListEntity sEntry = (TextListEntity) entry;
			// Only the first comma-separated value is kept. Further categories in the same
			// property are ignored.
			category = sEntry.k(",")[0];
			categoryEntity = sEntry;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}

	public CategoryEntity(Syncable entry) throws Exception
	{
		super(entry);
	}

	@Override
	protected boolean isSupported(Syncable entity)
	{
		return entity instanceof CategorySource;
	}

	@Override
	public void copyFrom(Syncable match)
	{
		category = ((CategorySource) match).getCategory();
		dirty = true;
	}

	@Override
	public boolean isSameSyncId(Syncable match) throws Exception
	{
		return isSupported(match) && getSyncId().equals(match.getSyncId());
	}

	@Override
	public boolean isEqualTo(Syncable match) throws Exception
	{
		// Sync id alone decides equality, because the category name is the only data.
		return isSameSyncId(match);
	}

	@Override
	public String getSyncId()
	{
		// Upper-casing makes matching case-insensitive. For example, "Friends" gives
		// "...SyncGroup:FRIENDS". A null category throws NullPointerException here.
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
			out.n(categoryEntity);
			deleted = false;
			dirty = false;
			categoryEntity = null;
			return true;

		}
		if (dirty)
		{
			if (categoryEntity != null)
			{
				out.n(categoryEntity);
			}
			// A null category hands over the old property and writes none.
			if (category != null)
			{
				categoryEntity = (TextListEntity) VCard.s("", "CATEGORIES", category);
				out.b(categoryEntity);
			}
		}
		dirty = false;
		return true;
	}

}
